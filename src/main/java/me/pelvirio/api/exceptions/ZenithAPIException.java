/*
 * Base unchecked exception for the API, so callers need not declare it; each constructor forwards
 * straight to the matching RuntimeException form.
 */
package me.pelvirio.api.exceptions;

import org.jetbrains.annotations.Nullable;

public class ZenithAPIException extends RuntimeException {
    
    public ZenithAPIException() {
        super();
    }
    
    public ZenithAPIException(@Nullable String message) {
        super(message);
    }
    
    public ZenithAPIException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
    
    public ZenithAPIException(@Nullable Throwable cause) {
        super(cause);
    }
}

/*
 * Unchecked exception for calls made while the API reports itself unavailable; the no-argument
 * form supplies a fixed default message, the others forward to ZenithAPIException.
 */
package me.pelvirio.api.exceptions;

import org.jetbrains.annotations.Nullable;

public class APIUnavailableException extends ZenithAPIException {
    
    public APIUnavailableException() {
        super("Zenith-Mod API is not available. The plugin may not be loaded or enabled.");
    }
    
    public APIUnavailableException(@Nullable String message) {
        super(message);
    }
    
    public APIUnavailableException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}

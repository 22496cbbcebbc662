/*
 * Holds one API token's string, creator, creation and expiry times, and its permanent and revoked
 * flags; only the revoked flag can change. Validity and expiry are worked out against the current
 * local time on each call, and the permanent flag overrides the expiry time.
 */
package me.pelvirio.modules.webapi.security;

import java.time.LocalDateTime;
import java.util.UUID;

public class ApiToken {
    private final String token;
    private final String creator;
    private final LocalDateTime createdAt;
    private final LocalDateTime expiresAt;
    private final boolean isPermanent;
    private boolean isRevoked;
    
    public ApiToken(String token, String creator, LocalDateTime expiresAt, boolean isPermanent) {
        this.token = token;
        this.creator = creator;
        this.createdAt = LocalDateTime.now();
        this.expiresAt = expiresAt;
        this.isPermanent = isPermanent;
        this.isRevoked = false;
    }
    
    public ApiToken(String token, String creator, LocalDateTime createdAt, LocalDateTime expiresAt, boolean isPermanent, boolean isRevoked) {
        this.token = token;
        this.creator = creator;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.isPermanent = isPermanent;
        this.isRevoked = isRevoked;
    }
    
    public String getToken() {
        return token;
    }
    
    public String getCreator() {
        return creator;
    }
    
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }
    
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }
    
    public boolean isPermanent() {
        return isPermanent;
    }
    
    public boolean isRevoked() {
        return isRevoked;
    }
    
    public void revoke() {
        this.isRevoked = true;
    }
    
    /**
     * Revocation wins over permanence; otherwise the token is valid only while now is strictly
     * before expiresAt.
     */
    public boolean isValid() {
        if (isRevoked) return false;
        if (isPermanent) return true;
        return LocalDateTime.now().isBefore(expiresAt);
    }
    
    /**
     * Ignores revocation, so a revoked token that has not yet expired is neither valid nor
     * expired.
     */
    public boolean isExpired() {
        if (isPermanent) return false;
        return LocalDateTime.now().isAfter(expiresAt);
    }
    
    public static String generateTokenString() {
        // "zm_" plus the first 16 hex digits of a random UUID with its dashes removed, 19
        // characters in all.
        return "zm_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}

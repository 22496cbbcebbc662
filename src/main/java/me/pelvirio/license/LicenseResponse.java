package me.pelvirio.license;

import java.util.List;

/**
 * The licence server's answer to one validation request. Every field except valid and addons may
 * be null when the server leaves it out.
 */
public class LicenseResponse {
    
    private final boolean valid;
    private final String message;
    private final String discordUsername;
    private final String expireDate;
    private final List<String> addons;
    
    public LicenseResponse(boolean valid, String message, String discordUsername, String expireDate, List<String> addons) {
        this.valid = valid;
        this.message = message;
        this.discordUsername = discordUsername;
        this.expireDate = expireDate;
        this.addons = addons != null ? List.copyOf(addons) : List.of();
    }
    
    /**
     * The server's own verdict. LicenseManager only trusts it together with HTTP status 200.
     */
    public boolean isValid() {
        return valid;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getDiscordUsername() {
        return discordUsername;
    }
    
    public String getExpireDate() {
        return expireDate;
    }
    
    /**
     * Addon names are compared ignoring case, e.g. "web-api".
     */
    public boolean hasAddon(String addon) {
        return addons.stream().anyMatch(a -> a.equalsIgnoreCase(addon));
    }
}

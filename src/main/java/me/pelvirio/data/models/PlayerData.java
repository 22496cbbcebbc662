/*
 * Mutable holder for one player's stored state: identity, latest and known IP addresses, first and
 * last seen times, mute and ban flags for the account and by IP, an optional active case number
 * and a notes string. The full constructor sets every field, while the short one fills in defaults
 * for a newly seen player. Only the UUID is fixed; every other field has a setter.
 */
package me.pelvirio.data.models;

import java.util.List;
import java.util.UUID;

/**
 * Player Data Model
 */
public class PlayerData {
    
    private final UUID uuid;
    private String playerName;
    private String latestIp;
    /**
     * The list is kept by reference in the constructor, getter and setter, so changes made through
     * any of them show up here.
     */
    private List<String> ipArray;
    private long firstSeen;
    private long lastSeen;
    private boolean muted;
    private boolean ipMuted;
    private boolean banned;
    private boolean ipBanned;
    /**
     * Boxed so it can be null; the short constructor leaves it null.
     */
    private Integer activeCase;
    private String notes;
    
    public PlayerData(UUID uuid, String playerName, String latestIp, List<String> ipArray, 
                     long firstSeen, long lastSeen, boolean muted, boolean ipMuted, 
                     boolean banned, boolean ipBanned, Integer activeCase, String notes) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.latestIp = latestIp;
        this.ipArray = ipArray;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.muted = muted;
        this.ipMuted = ipMuted;
        this.banned = banned;
        this.ipBanned = ipBanned;
        this.activeCase = activeCase;
        this.notes = notes;
    }
    
    public PlayerData(UUID uuid, String playerName, String latestIp, List<String> ipArray) {
        // The two clock reads are separate calls, so first and last seen can differ by a
        // millisecond; all flags start false and the case and notes start null.
        this(uuid, playerName, latestIp, ipArray, System.currentTimeMillis(), System.currentTimeMillis(),
             false, false, false, false, null, null);
    }
    
    public UUID getUuid() { return uuid; }
    public String getPlayerName() { return playerName; }
    public String getLatestIp() { return latestIp; }
    public List<String> getIpArray() { return ipArray; }
    public long getFirstSeen() { return firstSeen; }
    public long getLastSeen() { return lastSeen; }
    public boolean isMuted() { return muted; }
    public boolean isIpMuted() { return ipMuted; }
    public boolean isBanned() { return banned; }
    public boolean isIpBanned() { return ipBanned; }
    public Integer getActiveCase() { return activeCase; }
    
    public void setPlayerName(String playerName) { this.playerName = playerName; }
    public void setLatestIp(String latestIp) { this.latestIp = latestIp; }
    public void setIpArray(List<String> ipArray) { this.ipArray = ipArray; }
    public void setFirstSeen(long firstSeen) { this.firstSeen = firstSeen; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public void setIpMuted(boolean ipMuted) { this.ipMuted = ipMuted; }
    public void setBanned(boolean banned) { this.banned = banned; }
    public void setIpBanned(boolean ipBanned) { this.ipBanned = ipBanned; }
    public void setActiveCase(Integer activeCase) { this.activeCase = activeCase; }
    
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    
    @Override
    public String toString() {
        return "PlayerData{" +
                "uuid=" + uuid +
                ", playerName='" + playerName + '\'' +
                ", latestIp='" + latestIp + '\'' +
                ", ipArray=" + ipArray +
                ", firstSeen=" + firstSeen +
                ", lastSeen=" + lastSeen +
                ", muted=" + muted +
                ", ipMuted=" + ipMuted +
                ", banned=" + banned +
                ", ipBanned=" + ipBanned +
                ", activeCase=" + activeCase +
                ", notes='" + notes + '\'' +
                '}';
    }
}

// Part of the stand-in for the Paper server (not the real thing): a player profile (id may be null, as from createProfile(name)).
package paperstandin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

public record StandInProfile(UUID id, String name) implements PlayerProfile {
    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getId() {
        return id;
    }
}

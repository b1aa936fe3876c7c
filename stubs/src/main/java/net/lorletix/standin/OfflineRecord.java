/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player known by UUID (and maybe name) who need not be online. */
final class OfflineRecord implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;

    OfflineRecord(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    /**
     * Throws here, whereas Paper's OfflinePlayer gives back the player's profile.
     */
    @Override
    public PlayerProfile getPlayerProfile() {
        throw new UnsupportedOperationException("no profiles on the stand-in server");
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(id, name, value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer player && player.getUniqueId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

// Stand-in of the Bukkit API's OfflinePlayer: a player known by id, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online Player, or null. */
    Player getPlayer();
}

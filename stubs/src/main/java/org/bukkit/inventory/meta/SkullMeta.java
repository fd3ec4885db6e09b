// Stand-in of the Bukkit API's SkullMeta: a player head's owner, by name.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private String owner;

    public String getOwner() {
        return owner;
    }

    /**
     * Always true here; Bukkit gives false for a name over 16 characters.
     */
    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }

    public boolean setOwningPlayer(OfflinePlayer player) {
        return setOwner(player == null ? null : player.getName());
    }
}

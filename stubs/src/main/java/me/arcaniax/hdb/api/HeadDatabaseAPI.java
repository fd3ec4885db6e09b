// Stand-in of HeadDatabase's API, for the build only: a head is a player head named after its id.
package me.arcaniax.hdb.api;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HeadDatabaseAPI {

    public ItemStack getItemHead(String id) {
        // Heads have no skin texture here, unlike HeadDatabase's.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = head.getItemMeta();
        meta.setDisplayName(id);
        head.setItemMeta(meta);
        return head;
    }
}

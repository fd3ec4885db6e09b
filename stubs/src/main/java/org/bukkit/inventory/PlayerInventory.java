// Stand-in of the Bukkit API's PlayerInventory: 36 storage slots, boots/leggings/chestplate/helmet at 36-39, off hand at 40.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    /** The held item is the first hotbar slot's. */
    public ItemStack getItemInMainHand() {
        // Bukkit reads the selected hotbar slot, not always 0.
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }
}

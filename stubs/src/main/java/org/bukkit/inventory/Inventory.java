// Stand-in of the Bukkit API's Inventory: a titled array of slots (a 27/54-slot menu, or a player's own).
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] contents;
    private final String title;

    public Inventory(int size, String title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    /** Stand-in only: the title the menu was made with. */
    public String getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    /** Tops up similar stacks to 64, then fills empty slots; what does not fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack here = contents[slot];
                if (here != null && here.isSimilar(items[i]) && here.getAmount() < 64) {
                    // Every stack is capped at 64 here; Bukkit uses the item's max stack size,
                    // such as 16 for snowballs.
                    int moved = Math.min(amount, 64 - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                if (contents[slot] == null || contents[slot].getType() == Material.AIR) {
                    contents[slot] = items[i].clone();
                    contents[slot].setAmount(Math.min(amount, 64));
                    amount -= contents[slot].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Slots addItem may fill. */
    protected int storageSize() {
        return contents.length;
    }

    public void clear() {
        java.util.Arrays.fill(contents, null);
    }
}

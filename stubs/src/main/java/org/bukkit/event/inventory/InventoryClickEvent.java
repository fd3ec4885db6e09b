// Stand-in of the Bukkit API's InventoryClickEvent; the stand-in's constructor takes the clicker, the open menu, the raw slot and the click.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private final Player whoClicked;
    private final Inventory inventory;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(Player whoClicked, Inventory inventory, int rawSlot, ClickType click) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    /** The menu (the top inventory of the view). */
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView getView() {
        return new InventoryView(whoClicked, inventory);
    }

    /** The menu for raw slots below its size, else the player's own inventory. */
    public Inventory getClickedInventory() {
        // A negative raw slot gives the menu here; Bukkit gives null for a click outside the
        // window.
        return rawSlot < inventory.getSize() ? inventory : whoClicked.getInventory();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot in the clicked inventory: below the menu come the player's slots 9-35, then the hotbar 0-8. */
    public int getSlot() {
        int below = rawSlot - inventory.getSize();
        return below < 0 ? rawSlot : below < 27 ? below + 9 : below - 27;
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getSlot());
    }

    public boolean isLeftClick() {
        return click == ClickType.LEFT;
    }

    public boolean isRightClick() {
        return click == ClickType.RIGHT;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}

// Stand-in of the Bukkit API's InventoryHolder: the owner a menu is made for.
package org.bukkit.inventory;

public interface InventoryHolder {
}

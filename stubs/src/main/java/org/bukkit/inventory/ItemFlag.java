// Stand-in of the Bukkit API's ItemFlag: the flags the plug-in sets on menu items.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE
}

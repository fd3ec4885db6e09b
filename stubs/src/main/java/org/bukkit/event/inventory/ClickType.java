// Stand-in of the Bukkit API's ClickType: the clicks the console can make.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT
}

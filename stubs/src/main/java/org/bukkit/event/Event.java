// Stand-in of the Bukkit API's Event: each concrete event class has a static HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}

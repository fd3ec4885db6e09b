// Stand-in of the Bukkit API's HandlerList: the handlers of one event class, kept in priority order.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    /** One @EventHandler method of a registered listener. */
    public record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /**
     * A handler already registered is added a second time here; Bukkit throws
     * IllegalStateException instead.
     */
    public synchronized void register(Handler handler) {
        handlers.add(handler);
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }

    public static void unregisterAll() {
        ALL.forEach(list -> list.handlers.clear());
    }

    /** A copy, so handlers may unregister while the event runs. */
    public synchronized List<Handler> getHandlers() {
        return List.copyOf(handlers);
    }
}

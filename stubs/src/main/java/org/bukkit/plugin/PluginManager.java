// Stand-in of the Bukkit API's PluginManager: plug-ins, listeners, commands and permissions of the stand-in server.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Registers each @EventHandler method in the HandlerList of its event class (or the superclass that has one). */
    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plug-in can register listeners here; Bukkit throws
        // IllegalPluginAccessException in that case.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlerList(method.getParameterTypes()[0]).register(new HandlerList.Handler(listener, plugin, method,
                    annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null; c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No HandlerList for " + eventClass.getName());
    }

    /** Runs the handlers LOWEST first; one that throws is reported and the rest still run. */
    public void callEvent(Event event) {
        for (HandlerList.Handler h : event.getHandlers().getHandlers()) {
            if (!h.plugin().isEnabled() || !h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                report(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Prints a fault of a plug-in: the exception and the first lines of its stack trace. */
    public void report(Throwable t) {
        server.print("[Server] ERROR " + t);
        Arrays.stream(t.getStackTrace()).filter(e -> !e.getClassName().matches("(jdk\\.internal|java\\.lang\\.reflect)\\..*"))
                .limit(6).forEach(e -> server.print("    at " + e));
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Reads plugin.yml from the loader, makes its main class and registers it (not yet enabled). */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on " + loader);
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            register(plugin, description, loader);
            plugin.onLoad();
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in", e);
        }
    }

    /** Registers a stand-in plug-in made in code. */
    public JavaPlugin registerPlugin(JavaPlugin plugin, String name, String version) {
        register(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()), plugin.getClass().getClassLoader());
        return plugin;
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        String name = description.getName();
        plugin.init(server, description, new File(server.getRootDir(), "plugins/" + name), loader);
        plugins.put(name, plugin);
        description.getCommands().forEach((command, entry) -> {
            Map<String, Object> e = entry == null ? Map.of() : entry;
            PluginCommand c = registerCommand(plugin, command, null);
            // Only usage is read from the entry; Bukkit also applies its description, aliases,
            // permission and permission-message.
            c.setUsage((String) e.get("usage"));
        });
        description.getPermissions().forEach((node, entry) -> {
            if (entry != null && "true".equals(String.valueOf(entry.get("default")))) defaultPermissions.add(node);
        });
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        // No PluginEnableEvent is called after onEnable, unlike Bukkit's plug-in loader.
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            report(t);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        // No PluginDisableEvent is called here, unlike Bukkit.
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            report(t);
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) disablePlugin(list.get(i));
    }

    public PluginCommand registerCommand(Plugin owner, String name, CommandExecutor executor) {
        PluginCommand command = new PluginCommand(name, owner);
        command.setExecutor(executor);
        commands.put(name.toLowerCase(), command);
        return command;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs a command line (no leading '/'): the first word names the command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            report(t);
            return true;
        }
    }

    /** The completions for a partly typed command line, as a client would ask for them. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || words.length == 1) return List.of();
        try {
            return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            report(t);
            return List.of();
        }
    }

    /** An op has every permission; anyone else only those plugin.yml declares "default: true". */
    public boolean hasPermission(boolean op, String node) {
        // Only op and "default: true" count, so an op passes a "default: false" node and a non-op
        // fails a "default: not op" node, both unlike Bukkit.
        return op || defaultPermissions.contains(node);
    }
}

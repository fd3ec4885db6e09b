// Stand-in of the Bukkit API's Server: one in-memory world, the players, a tick clock and the output log; no engine behind it.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * A class here, where Bukkit's Server is an interface; time passes only through tick, never on its
 * own as on a running server at twenty ticks a second.
 */
public class Server {
    private final File rootDir;
    private final PrintStream out;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final World world = new World(this, "world");
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    /** Names of the players who ever joined, kept in <root>/usercache.properties as a real server keeps usercache.json. */
    private final Properties userCache = new Properties();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final PluginManager pluginManager;
    private final ConsoleCommandSender console;
    private int currentTick;

    public Server(File rootDir, PrintStream out) {
        this.rootDir = rootDir;
        this.out = out;
        this.pluginManager = new PluginManager(this);
        this.console = new ConsoleCommandSender(this);
        try (Reader in = new FileReader(new File(rootDir, "usercache.properties"))) {
            userCache.load(in);
        } catch (IOException e) {
            // no player has joined yet
        }
    }

    public File getRootDir() {
        return rootDir;
    }

    /** Writes a line with its colour codes stripped to the output and keeps it in getPrinted(). */
    public synchronized void print(String line) {
        String plain = line.replaceAll("§.", "");
        out.println(plain);
        printed.add(plain);
    }

    public List<String> getPrinted() {
        return printed;
    }

    /** Makes the player online (at the world spawn when new); the same object for a known name. */
    public Player addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = known.computeIfAbsent(id, k -> new Player(this, name, id, world.getSpawnLocation()));
        player.setOnline(true);
        online.put(id, player);
        if (userCache.setProperty(id.toString(), name) == null) {
            rootDir.mkdirs();
            try (Writer w = new FileWriter(new File(rootDir, "usercache.properties"))) {
                userCache.store(w, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return player;
    }

    public void removePlayer(Player player) {
        online.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /** Advances the clock n ticks, running the tasks that fall due on each. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            scheduler.runDue(currentTick);
        }
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public Player getPlayer(String name) {
        // Exact, case-insensitive match only; Bukkit's getPlayer(String) also matches a name
        // prefix.
        return getPlayerExact(name);
    }

    public Player getPlayerExact(String name) {
        for (Player p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        if (p != null) return p;
        return new OfflinePlayer() {
            public String getName() {
                return userCache.getProperty(id.toString());
            }

            public UUID getUniqueId() {
                return id;
            }

            public boolean isOnline() {
                return false;
            }

            public Player getPlayer() {
                return null;
            }
        };
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        return pluginManager.dispatchCommand(sender, line);
    }

    public PluginCommand getPluginCommand(String name) {
        return pluginManager.getPluginCommand(name);
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped and the size is not checked here; Bukkit requires a multiple of 9.
        return new Inventory(size, title);
    }

    /** Accepts "minecraft:name" or "name" in lower case, as the game's block ids are written. */
    public BlockData createBlockData(String data) {
        String id = data.startsWith("minecraft:") ? data.substring(10) : data;
        // Rejects block states such as [facing=north], which Bukkit's createBlockData accepts.
        if (!id.matches("[a-z0-9_]+")) throw new IllegalArgumentException("Could not parse data: " + data);
        return new BlockData(Material.valueOf(id.toUpperCase()));
    }
}

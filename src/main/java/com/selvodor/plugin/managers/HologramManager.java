/*
 * Bridges the game to whichever hologram plugin is present, DecentHolograms or FancyHolograms,
 * through reflection, so neither plugin is a compile-time dependency. initialize must run first:
 * it probes DecentHolograms, then FancyHolograms, caches the reflected API methods, and records
 * the chosen backend in hologramType. The create, remove, update and load operations return early
 * when no backend was found. Leaderboard holograms are tracked per type string, their positions
 * are kept beside them, and each position is saved under leaderboards.<type> in the plugin config
 * so loadLeaderboards can rebuild them. Hologram text is built from StatsManager data, ranked
 * highest first and capped at ten rows.
 */
package com.selvodor.plugin.managers;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class HologramManager {
    private final SelvodorPlugin plugin;
    /**
     * Keyed by arena name. The values are deleted through deleteHologramMethod, so they must be
     * DecentHolograms hologram objects.
     */
    private final Map<String, Object> holograms;
    /**
     * Keyed by leaderboard type. Under DecentHolograms the value is the hologram object; under
     * FancyHolograms it is the hologram name as a String. The casts in the remove and update
     * methods depend on this split.
     */
    private final Map<String, Object> leaderboardHolograms;
    /**
     * Held beside leaderboardHolograms because the FancyHolograms update path deletes and rebuilds
     * each hologram and needs its position to do so.
     */
    private final Map<String, Location> leaderboardLocations;
    private boolean decentHologramsEnabled;
    private boolean fancyHologramsEnabled;
    /**
     * Picks the branch taken in the leaderboard create, remove and update methods. Only initialize
     * changes it, and it stays NONE when neither plugin's API could be loaded.
     */
    private HologramType hologramType = HologramType.NONE;
    
    private enum HologramType {
        NONE,
        DECENT,
        FANCY
    }
    
    // DecentHolograms reflection
    private Class<?> dhapiClass;
    /**
     * createHologram and setHologramLine are static on DHAPI and are invoked with a null receiver.
     * delete is an instance method of the Hologram class and is invoked on the stored hologram
     * itself.
     */
    private Method createHologramMethod;
    private Method setHologramLineMethod;
    private Method deleteHologramMethod;
    
    // FancyHolograms reflection
    private Object fancyHologramsAPI;
    /**
     * The FancyHolograms helpers further down look up the API, its manager and their methods again
     * on every call rather than reading these fields.
     */
    private Method fancyCreateMethod;
    private Method fancyDeleteMethod;
    private Method fancyUpdateMethod;
    
    /**
     * Only builds the empty maps. No hologram plugin is looked up until initialize is called.
     */
    public HologramManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.holograms = new HashMap<>();
        this.leaderboardHolograms = new HashMap<>();
        this.leaderboardLocations = new HashMap<>();
        this.decentHologramsEnabled = false;
        this.fancyHologramsEnabled = false;
    }
    
    /**
     * DecentHolograms is preferred when both plugins are enabled, because its branch returns on
     * success. If its API cannot be loaded, the FancyHolograms check still runs. Any missing class
     * or method throws and leaves that backend disabled.
     */
    public void initialize() {
        // Check for DecentHolograms first
        Plugin decentHolograms = plugin.getServer().getPluginManager().getPlugin("DecentHolograms");
        if (decentHolograms != null && decentHolograms.isEnabled()) {
            try {
                dhapiClass = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
                createHologramMethod = dhapiClass.getMethod("createHologram", String.class, Location.class, List.class);
                setHologramLineMethod = dhapiClass.getMethod("setHologramLine", 
                    Class.forName("eu.decentsoftware.holograms.api.holograms.Hologram"), int.class, String.class);
                deleteHologramMethod = Class.forName("eu.decentsoftware.holograms.api.holograms.Hologram")
                    .getMethod("delete");
                // The flags are set only after every lookup has succeeded, so a lookup that fails
                // partway never leaves the backend half enabled.
                decentHologramsEnabled = true;
                hologramType = HologramType.DECENT;
                plugin.log("DecentHolograms found! Hologram support enabled.");
                return;
            } catch (Exception e) {
                plugin.log("DecentHolograms found but could not load API: " + e.getMessage());
                decentHologramsEnabled = false;
            }
        }
        
        // Check for FancyHolograms
        Plugin fancyHolograms = plugin.getServer().getPluginManager().getPlugin("FancyHolograms");
        if (fancyHolograms != null && fancyHolograms.isEnabled()) {
            try {
                // FancyHolograms API
                Class<?> fancyAPIClass = Class.forName("de.oliver.fancyholograms.api.FancyHologramsAPI");
                Method getInstanceMethod = fancyAPIClass.getMethod("get");
                // get is static, hence the null receiver.
                fancyHologramsAPI = getInstanceMethod.invoke(null);
                
                // Get the hologram manager
                Method getHologramManagerMethod = fancyAPIClass.getMethod("getHologramManager");
                // The result is discarded. The call only proves the manager is reachable; if it
                // throws, FancyHolograms stays disabled.
                getHologramManagerMethod.invoke(fancyHologramsAPI);
                
                // Get methods from hologram manager
                Class<?> hologramManagerClass = Class.forName("de.oliver.fancyholograms.api.HologramManager");
                fancyCreateMethod = hologramManagerClass.getMethod("create", 
                    Class.forName("de.oliver.fancyholograms.api.data.HologramData"));
                fancyDeleteMethod = hologramManagerClass.getMethod("remove", String.class);
                
                fancyHologramsEnabled = true;
                hologramType = HologramType.FANCY;
                plugin.log("FancyHolograms found! Hologram support enabled.");
                return;
            } catch (Exception e) {
                plugin.log("FancyHolograms found but could not load API: " + e.getMessage());
                // The stack trace is printed only when the config's debug flag is true. The flag
                // defaults to false.
                if (plugin.getConfig().getBoolean("debug", false)) {
                    e.printStackTrace();
                }
                fancyHologramsEnabled = false;
            }
        }
        
        // Reached when neither plugin is enabled or neither API could be loaded. Both flags are
        // then false and hologramType is still NONE.
        plugin.log("No hologram plugin found. Hologram support disabled.");
    }
    
    public void createArenaHologram(Arena arena) {
        // Arena holograms are not shown; only leaderboards are supported
    }
    
    public void updateArenaHologram(Arena arena) {
        // Arena holograms are not shown; only leaderboards are supported
    }
    
    /**
     * Does nothing unless DecentHolograms is the backend. The map entry is removed even when
     * delete throws, so a failed delete is not retried later.
     */
    public void removeArenaHologram(Arena arena) {
        if (!decentHologramsEnabled) return;
        
        Object hologram = holograms.get(arena.getName());
        if (hologram != null) {
            try {
                // Delete hologram using reflection
                deleteHologramMethod.invoke(hologram);
            } catch (Exception e) {
                plugin.log("Failed to delete hologram: " + e.getMessage());
            }
            holograms.remove(arena.getName());
        }
    }
    
    /**
     * A delete is attempted for every tracked hologram even if earlier ones fail. The map is then
     * cleared regardless of the outcome.
     */
    public void removeAllHolograms() {
        if (!decentHologramsEnabled) return;
        
        for (Object hologram : holograms.values()) {
            try {
                deleteHologramMethod.invoke(hologram);
            } catch (Exception e) {
                plugin.log("Failed to delete hologram: " + e.getMessage());
            }
        }
        holograms.clear();
    }
    
    /**
     * Builds lines with '&' colour codes. A disabled arena returns only three lines (title, arena
     * name, DISABLED) and skips the state switch. An enabled WAITING arena with 3 of 8 players
     * gives five lines; the last two are '&7Players: &e3&7/&e8' and '&aClick to join!'.
     */
    private List<String> getArenaHologramLines(Arena arena) {
        List<String> lines = new ArrayList<>();
        
        lines.add("&6&l⬛ SELVODOR ⬛");
        lines.add("&7Arena: &e" + arena.getName());
        
        // Check if arena is disabled first
        if (!arena.isEnabled()) {
            lines.add("&c&lDISABLED");
            return lines;
        }
        
        switch (arena.getGameState()) {
            case WAITING -> {
                lines.add("&a&lWAITING");
                lines.add("&7Players: &e" + arena.getPlayerCount() + "&7/&e" + arena.getMaxPlayers());
                lines.add("&aClick to join!");
            }
            case STARTING -> {
                lines.add("&e&lSTARTING");
                lines.add("&7Players: &e" + arena.getPlayerCount() + "&7/&e" + arena.getMaxPlayers());
            }
            case IN_GAME -> {
                lines.add("&6&lIN GAME");
                lines.add("&7Players: &e" + arena.getPlayerCount() + "&7/&e" + arena.getMaxPlayers());
            }
            case ENDING -> {
                lines.add("&c&lENDING");
            }
            default -> {
                lines.add("&7Unknown State");
            }
        }
        
        return lines;
    }
    
    public boolean isDecentHologramsEnabled() {
        return decentHologramsEnabled;
    }
    
    public boolean isFancyHologramsEnabled() {
        return fancyHologramsEnabled;
    }
    
    /**
     * True if either backend loaded. The leaderboard methods gate on this rather than on a single
     * plugin.
     */
    public boolean isHologramsEnabled() {
        return decentHologramsEnabled || fancyHologramsEnabled;
    }
    
    // Create a leaderboard hologram
    public boolean createLeaderboardHologram(String type, Location location) {
        if (!isHologramsEnabled()) return false;
        
        try {
            // Remove existing hologram for this type
            removeLeaderboardHologram(type);
            
            // The name is derived from the type, so each type has exactly one hologram. For
            // example, "wins" gives "selvodor_leaderboard_wins".
            String hologramName = "selvodor_leaderboard_" + type;
            List<String> lines = getLeaderboardLines(type);
            
            if (hologramType == HologramType.DECENT) {
                // Create hologram using DecentHolograms
                Object hologram = createHologramMethod.invoke(null, hologramName, location, lines);
            // DecentHolograms hands back a hologram object that later calls use directly.
            // FancyHolograms holograms are addressed by name, so the name is stored instead.
            leaderboardHolograms.put(type, hologram);
            } else if (hologramType == HologramType.FANCY) {
                // Create hologram using FancyHolograms
                createFancyHologram(hologramName, location, lines);
                leaderboardHolograms.put(type, hologramName);
            }
            
            // Reached only when creation did not throw, so a location and config entry are written
            // only for holograms that were actually made.
            leaderboardLocations.put(type, location);
            
            // Save leaderboard location to config
            saveLeaderboardLocation(type, location);
            
            return true;
        } catch (Exception e) {
            plugin.log("Failed to create leaderboard hologram: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            return false;
        }
    }
    
    /**
     * Builds a HologramData from the name and location, sets its text lines, then passes it to the
     * create method of the FancyHologramsAPI hologram manager. Every class and method is resolved
     * reflectively on each call.
     */
    private void createFancyHologram(String name, Location location, List<String> lines) throws Exception {
        try {
            // Create hologram data directly
            Class<?> hologramDataClass = Class.forName("de.oliver.fancyholograms.api.data.HologramData");
            Object hologramData = hologramDataClass.getConstructor(String.class, Location.class)
                .newInstance(name, location);
            
            // Set text lines
            Method setTextMethod = hologramDataClass.getMethod("setText", List.class);
            setTextMethod.invoke(hologramData, lines);
            
            // Create hologram using hologram manager
            Class<?> fancyAPIClass = Class.forName("de.oliver.fancyholograms.api.FancyHologramsAPI");
            Method getInstanceMethod = fancyAPIClass.getMethod("get");
            Object api = getInstanceMethod.invoke(null);
            
            Method getManagerMethod = fancyAPIClass.getMethod("getHologramManager");
            Object manager = getManagerMethod.invoke(api);
            
            Class<?> managerClass = Class.forName("de.oliver.fancyholograms.api.HologramManager");
            Method createMethod = managerClass.getMethod("create", hologramDataClass);
            createMethod.invoke(manager, hologramData);
        } catch (Exception e) {
            plugin.log("Failed to create FancyHologram: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug", false)) {
                e.printStackTrace();
            }
            // The caller records the hologram only when it was made.
            throw e;
        }
    }
    
    /**
     * Returns true only when a tracked hologram was deleted. It returns false when holograms are
     * off, when the type is untracked, or when the delete throws; in that last case the map
     * entries and the config section are kept.
     */
    public boolean removeLeaderboardHologram(String type) {
        if (!isHologramsEnabled()) return false;
        
        Object hologram = leaderboardHolograms.get(type);
        if (hologram != null) {
            try {
                if (hologramType == HologramType.DECENT) {
                    deleteHologramMethod.invoke(hologram);
                } else if (hologramType == HologramType.FANCY) {
                    // hologram is stored as the hologram name for FancyHolograms
                    deleteFancyHologram((String) hologram);
                }
            leaderboardHolograms.remove(type);
                leaderboardLocations.remove(type);
            // Drops the whole leaderboards.<type> section and saves, so loadLeaderboards will not
            // recreate this hologram.
            removeLeaderboardLocation(type);
            return true;
        } catch (Exception e) {
            plugin.log("Failed to remove leaderboard hologram: " + e.getMessage());
            return false;
            }
        }
        return false;
    }
    
    /**
     * Resolves the API instance, its hologram manager and remove(String) afresh, then removes the
     * hologram by name.
     */
    private void deleteFancyHologram(String name) throws Exception {
        try {
            Class<?> fancyAPIClass = Class.forName("de.oliver.fancyholograms.api.FancyHologramsAPI");
            Method getInstanceMethod = fancyAPIClass.getMethod("get");
            Object api = getInstanceMethod.invoke(null);
            
            Method getManagerMethod = fancyAPIClass.getMethod("getHologramManager");
            Object manager = getManagerMethod.invoke(api);
            
            Class<?> managerClass = Class.forName("de.oliver.fancyholograms.api.HologramManager");
            Method removeMethod = managerClass.getMethod("remove", String.class);
            removeMethod.invoke(manager, name);
        } catch (Exception e) {
            plugin.log("Failed to delete FancyHologram: " + e.getMessage());
            // The caller keeps tracking a hologram that could not be deleted.
            throw e;
        }
    }
    
    // Update all leaderboard holograms
    public void updateLeaderboards() {
        // Walks a snapshot of the tracked types. A failure on one type is logged and the remaining
        // types are still updated.
        if (!isHologramsEnabled()) return;
        
        for (String type : new ArrayList<>(leaderboardHolograms.keySet())) {
            Object hologram = leaderboardHolograms.get(type);
            if (hologram != null) {
                try {
                    List<String> lines = getLeaderboardLines(type);
                    
                    if (hologramType == HologramType.DECENT) {
                    for (int i = 0; i < lines.size(); i++) {
                            // setHologramLine is static, so the hologram is passed as the first
                            // argument and line i is overwritten in place.
                            setHologramLineMethod.invoke(null, hologram, i, lines.get(i));
                        }
                    } else if (hologramType == HologramType.FANCY) {
                        // For FancyHolograms, recreate the hologram with new text
                        Location location = leaderboardLocations.get(type);
                        if (location != null) {
                            deleteFancyHologram((String) hologram);
                            createFancyHologram((String) hologram, location, lines);
                        }
                    }
                } catch (Exception e) {
                    plugin.log("Failed to update leaderboard hologram: " + e.getMessage());
                }
            }
        }
    }
    
    // Get all leaderboard types that have holograms
    public List<String> getLeaderboardTypes() {
        // Returns a new list, so callers cannot change the tracked set through it.
        return new ArrayList<>(leaderboardHolograms.keySet());
    }
    
    // Get leaderboard lines for a specific type
    private List<String> getLeaderboardLines(String type) {
        List<String> lines = new ArrayList<>();
        
        lines.add("&6&l⬛ SELVODOR LEADERBOARD ⬛");
        
        switch (type.toLowerCase()) {
            case "wins" -> {
                lines.add("&e&lTop Players by Wins");
                lines.add("");
                addTopPlayers(lines, "wins");
            }
            case "winrate" -> {
                lines.add("&e&lTop Players by Win Rate");
                lines.add("");
                addTopPlayersByWinrate(lines);
            }
            case "points" -> {
                lines.add("&e&lTop Players by Points");
                lines.add("");
                addTopPlayers(lines, "points");
            }
            case "games" -> {
                lines.add("&e&lTop Players by Games Played");
                lines.add("");
                addTopPlayers(lines, "games");
            }
        }
        
        return lines;
    }
    
    /**
     * Ranks every player known to StatsManager by the chosen counter, highest first. An unknown
     * statType scores everyone 0. Players with equal values keep the HashMap's iteration order,
     * which is unspecified.
     */
    private void addTopPlayers(List<String> lines, String statType) {
        Map<UUID, Integer> playerStats = new HashMap<>();
        
        // Get stats for all players
        for (UUID uuid : plugin.getStatsManager().getAllPlayerUUIDs()) {
            StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(uuid);
            int value = switch (statType) {
                case "wins" -> stats.getGamesWon();
                case "points" -> stats.getTotalPoints();
                case "games" -> stats.getGamesPlayed();
                default -> 0;
            };
            playerStats.put(uuid, value);
        }
        
        // Sort by value descending
        List<Map.Entry<UUID, Integer>> sorted = new ArrayList<>(playerStats.entrySet());
        // Comparing b to a gives descending order.
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        
        // Add top 10 (or all if less than 10)
        for (int i = 0; i < Math.min(10, sorted.size()); i++) {
            UUID uuid = sorted.get(i).getKey();
            int value = sorted.get(i).getValue();
            String playerName = Bukkit.getOfflinePlayer(uuid).getName();
            // getName can be null for a player with no stored name, so the row shows 'Unknown'
            // instead.
            if (playerName == null) playerName = "Unknown";
            
            // Ranks 1 to 3 get their own colour and a medal glyph. Ranks 4 to 10 get '&e' and a
            // grey number; for example, i = 4 with 12 wins gives '&e&75. &fName &7- &e12'.
            String color = i == 0 ? "&6" : (i == 1 ? "&7" : (i == 2 ? "&c" : "&e"));
            String medal = i == 0 ? "🥇" : (i == 1 ? "🥈" : (i == 2 ? "🥉" : "&7" + (i + 1) + "."));
            
            lines.add(color + medal + " &f" + playerName + " &7- &e" + value);
        }
    }
    
    /**
     * Works like addTopPlayers but ranks by win rate and leaves out players with fewer than 5
     * games played.
     */
    private void addTopPlayersByWinrate(List<String> lines) {
        Map<UUID, Double> playerWinrates = new HashMap<>();
        
        // Get winrates for all players with at least 5 games
        for (UUID uuid : plugin.getStatsManager().getAllPlayerUUIDs()) {
            StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(uuid);
            if (stats.getGamesPlayed() >= 5) {
                playerWinrates.put(uuid, stats.getWinRate());
            }
        }
        
        // Sort by win rate descending
        List<Map.Entry<UUID, Double>> sorted = new ArrayList<>(playerWinrates.entrySet());
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        
        // Add top 10 (or all if less than 10)
        for (int i = 0; i < Math.min(10, sorted.size()); i++) {
            UUID uuid = sorted.get(i).getKey();
            double winrate = sorted.get(i).getValue();
            String playerName = Bukkit.getOfflinePlayer(uuid).getName();
            if (playerName == null) playerName = "Unknown";
            
            String color = i == 0 ? "&6" : (i == 1 ? "&7" : (i == 2 ? "&c" : "&e"));
            String medal = i == 0 ? "🥇" : (i == 1 ? "🥈" : (i == 2 ? "🥉" : "&7" + (i + 1) + "."));
            
            // The value is printed with one decimal and a percent sign; for example, 66.666 shows
            // as '66.7%'.
            lines.add(color + medal + " &f" + playerName + " &7- &e" + String.format("%.1f%%", winrate));
        }
    }
    
    /**
     * Stores only the world name and x, y and z. Yaw and pitch are not kept, so a reloaded
     * hologram gets default facing. The config file is saved at once.
     */
    private void saveLeaderboardLocation(String type, Location location) {
        plugin.getConfig().set("leaderboards." + type + ".world", location.getWorld().getName());
        plugin.getConfig().set("leaderboards." + type + ".x", location.getX());
        plugin.getConfig().set("leaderboards." + type + ".y", location.getY());
        plugin.getConfig().set("leaderboards." + type + ".z", location.getZ());
        plugin.saveConfig();
    }
    
    private void removeLeaderboardLocation(String type) {
        plugin.getConfig().set("leaderboards." + type, null);
        plugin.saveConfig();
    }
    
    // Load leaderboards from config
    public void loadLeaderboards() {
        // Must run after initialize, because it returns immediately while no backend is enabled.
        if (!isHologramsEnabled()) return;
        
        if (plugin.getConfig().getConfigurationSection("leaderboards") == null) return;
        
        for (String type : plugin.getConfig().getConfigurationSection("leaderboards").getKeys(false)) {
            String path = "leaderboards." + type;
            String worldName = plugin.getConfig().getString(path + ".world");
            double x = plugin.getConfig().getDouble(path + ".x");
            double y = plugin.getConfig().getDouble(path + ".y");
            double z = plugin.getConfig().getDouble(path + ".z");
            
            // An entry whose world is not loaded is skipped, but it stays in the config and will
            // be tried again on the next load.
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                Location location = new Location(world, x, y, z);
                createLeaderboardHologram(type, location);
            }
        }
    }
}

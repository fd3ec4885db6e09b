/*
 * Keeps every arena in memory by name and persists them to arenas.yml in the plugin data folder,
 * reading them back with per-field defaults and writing them out again as a freshly built file.
 * The constructor only opens the file; loadArenas must be called to fill the map, and createArena
 * and deleteArena rewrite the whole file at once. Alongside the arenas it tracks which arena each
 * player is in and which players are in build mode, both by UUID and held only in memory.
 */
package com.selvodor.plugin.managers;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.utils.LocationSerializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Gestor de arenas
 */
public class ArenaManager {

    /**
     * The plugin supplies the data folder, the logger and the optional hologram manager.
     */
    private final SelvodorPlugin plugin;
    /**
     * Keyed by the exact arena name, which is also the YAML section key under "arenas", so lookups
     * are case-sensitive.
     */
    private final Map<String, Arena> arenas;
    /**
     * Each player UUID maps to at most one arena; an entry exists only while setPlayerArena has
     * stored one.
     */
    private final Map<UUID, Arena> playerArenas;
    /**
     * Membership only; it is never written to arenas.yml, so it is lost on restart.
     */
    private final Set<UUID> buildModePlayers;
    /**
     * The file and its parsed config are assigned by setupArenasFile; saveArenas later replaces
     * the config object with a fresh one.
     */
    private File arenasFile;
    private FileConfiguration arenasConfig;

    public ArenaManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.arenas = new HashMap<>();
        this.playerArenas = new HashMap<>();
        this.buildModePlayers = new HashSet<>();
        // Opens the file here, but no arenas are read until loadArenas runs.
        setupArenasFile();
    }

    /**
     * Creates an empty arenas.yml on first run; if creation fails the error is logged and the
     * config is still loaded, so loadArenas simply finds no "arenas" section.
     */
    private void setupArenasFile() {
        arenasFile = new File(plugin.getDataFolder(), "arenas.yml");
        if (!arenasFile.exists()) {
            try {
                arenasFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create arenas.yml file!");
                e.printStackTrace();
            }
        }
        arenasConfig = YamlConfiguration.loadConfiguration(arenasFile);
    }

    public void loadArenas() {
        // With no arenas saved yet, nothing is loaded and the map stays as it is.
        if (arenasConfig.getConfigurationSection("arenas") == null) {
            return;
        }

        // getKeys(false) returns only the direct children of "arenas", which are the arena names.
        for (String arenaName : arenasConfig.getConfigurationSection("arenas").getKeys(false)) {
            String path = "arenas." + arenaName;
            
            // Each field falls back to a default when missing: disabled, 2 minimum and 16 maximum
            // players.
            Arena arena = new Arena(plugin, arenaName);
            arena.setEnabled(arenasConfig.getBoolean(path + ".enabled", false));
            arena.setMinPlayers(arenasConfig.getInt(path + ".min-players", 2));
            arena.setMaxPlayers(arenasConfig.getInt(path + ".max-players", 16));

            // Load spawn locations
            String lobbySpawnStr = arenasConfig.getString(path + ".lobby-spawn");
            // A location is set only when its key exists; otherwise that arena field stays at
            // whatever Arena starts with.
            if (lobbySpawnStr != null) {
                arena.setLobbySpawn(LocationSerializer.deserialize(lobbySpawnStr));
            }

            String waitingLobbyStr = arenasConfig.getString(path + ".waiting-lobby");
            if (waitingLobbyStr != null) {
                arena.setWaitingLobby(LocationSerializer.deserialize(waitingLobbyStr));
            }

            String gameSpawnStr = arenasConfig.getString(path + ".game-spawn");
            if (gameSpawnStr != null) {
                arena.setGameSpawn(LocationSerializer.deserialize(gameSpawnStr));
            }

            String winnerTeleportStr = arenasConfig.getString(path + ".winner-teleport");
            if (winnerTeleportStr != null) {
                arena.setWinnerTeleport(LocationSerializer.deserialize(winnerTeleportStr));
            }

            String loserTeleportStr = arenasConfig.getString(path + ".loser-teleport");
            if (loserTeleportStr != null) {
                arena.setLoserTeleport(LocationSerializer.deserialize(loserTeleportStr));
            }

            String podiumLocationStr = arenasConfig.getString(path + ".podium-location");
            if (podiumLocationStr != null) {
                arena.setPodiumLocation(LocationSerializer.deserialize(podiumLocationStr));
            }

            // Load game region
            String regionPos1Str = arenasConfig.getString(path + ".game-region.pos1");
            String regionPos2Str = arenasConfig.getString(path + ".game-region.pos2");
            // The region is built only when both corners are stored and both deserialize to
            // non-null locations; a single corner is ignored.
            if (regionPos1Str != null && regionPos2Str != null) {
                Location pos1 = LocationSerializer.deserialize(regionPos1Str);
                Location pos2 = LocationSerializer.deserialize(regionPos2Str);
                if (pos1 != null && pos2 != null) {
                    arena.setGameRegion(new ArenaRegion(pos1, pos2));
                }
            }

            // Registered before the layout capture and hologram steps, so those steps and anything
            // they call can already find the arena by name; a repeated name replaces the earlier
            // entry.
            arenas.put(arenaName, arena);
            
            // The default layout is captured only for arenas whose setup is complete, whether or
            // not they are enabled.
            if (arena.isSetupComplete()) {
                arena.captureDefaultLayout();
            }
            
            // Holograms are created only when the hologram manager exists and the arena is both
            // enabled and fully set up.
            if (arena.isEnabled() && arena.isSetupComplete() && plugin.getHologramManager() != null) {
                plugin.getHologramManager().createArenaHologram(arena);
            }
        }

        // The count is the size of the whole map, not only the arenas read in this call.
        plugin.log("Loaded " + arenas.size() + " arena(s)");
    }

    public void saveArenas() {
        // Starting from an empty YamlConfiguration means the file is rewritten from the map:
        // deleted arenas, null locations and incomplete regions simply vanish from it.
        arenasConfig = new YamlConfiguration();

        for (Arena arena : arenas.values()) {
            String path = "arenas." + arena.getName();
            
            arenasConfig.set(path + ".enabled", arena.isEnabled());
            arenasConfig.set(path + ".min-players", arena.getMinPlayers());
            arenasConfig.set(path + ".max-players", arena.getMaxPlayers());

            // Save spawn locations
            if (arena.getLobbySpawn() != null) {
                arenasConfig.set(path + ".lobby-spawn", LocationSerializer.serialize(arena.getLobbySpawn()));
            }
            if (arena.getWaitingLobby() != null) {
                arenasConfig.set(path + ".waiting-lobby", LocationSerializer.serialize(arena.getWaitingLobby()));
            }
            if (arena.getGameSpawn() != null) {
                arenasConfig.set(path + ".game-spawn", LocationSerializer.serialize(arena.getGameSpawn()));
            }
            if (arena.getWinnerTeleport() != null) {
                arenasConfig.set(path + ".winner-teleport", LocationSerializer.serialize(arena.getWinnerTeleport()));
            }
            if (arena.getLoserTeleport() != null) {
                arenasConfig.set(path + ".loser-teleport", LocationSerializer.serialize(arena.getLoserTeleport()));
            }
            if (arena.getPodiumLocation() != null) {
                arenasConfig.set(path + ".podium-location", LocationSerializer.serialize(arena.getPodiumLocation()));
            }

            // Save game region
            ArenaRegion gameRegion = arena.getGameRegion();
            // Corners are written only for a complete region, matching loadArenas, which needs
            // both corners.
            if (gameRegion != null && gameRegion.isComplete()) {
                arenasConfig.set(path + ".game-region.pos1", LocationSerializer.serialize(gameRegion.getPos1()));
                arenasConfig.set(path + ".game-region.pos2", LocationSerializer.serialize(gameRegion.getPos2()));
            }
        }

        // A failed write is logged and not rethrown, so callers such as createArena still report
        // success.
        try {
            arenasConfig.save(arenasFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save arenas.yml file!");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the name is already taken; otherwise the new arena is stored and the file
     * rewritten at once.
     */
    public Arena createArena(String name) {
        if (arenas.containsKey(name)) {
            return null;
        }

        Arena arena = new Arena(plugin, name);
        arenas.put(name, arena);
        saveArenas();
        
        plugin.getLogger().info("\u2713 Arena '" + name + "' created successfully!");
        return arena;
    }

    public boolean deleteArena(String name) {
        Arena arena = arenas.remove(name);
        if (arena != null) {
            // Players listed in the deleted arena lose their arena mapping; the arena's own player
            // set is left unchanged.
            for (UUID uuid : new HashSet<>(arena.getPlayers())) {
                playerArenas.remove(uuid);
            }
            if (plugin.getHologramManager() != null) {
                plugin.getHologramManager().removeArenaHologram(arena);
            }
            saveArenas();
            plugin.getLogger().info("\u2713 Arena '" + name + "' deleted successfully!");
            return true;
        }
        return false;
    }

    public Arena getArena(String name) {
        return arenas.get(name);
    }

    /**
     * Returns the map's live values view, so it reflects later creates and deletes.
     */
    public Collection<Arena> getArenas() {
        return arenas.values();
    }

    public Arena getPlayerArena(Player player) {
        return playerArenas.get(player.getUniqueId());
    }

    /**
     * Passing null clears the player's mapping instead of storing a null value.
     */
    public void setPlayerArena(Player player, Arena arena) {
        if (arena == null) {
            playerArenas.remove(player.getUniqueId());
        } else {
            playerArenas.put(player.getUniqueId(), arena);
        }
    }

    public boolean isInArena(Player player) {
        return playerArenas.containsKey(player.getUniqueId());
    }

    /**
     * Builds a new list each call holding arenas that are enabled, fully set up and not full.
     */
    public List<Arena> getAvailableArenas() {
        List<Arena> available = new ArrayList<>();
        for (Arena arena : arenas.values()) {
            if (arena.isEnabled() && arena.isSetupComplete() && !arena.isFull()) {
                available.add(arena);
            }
        }
        return available;
    }

    // Build mode methods
    public boolean isInBuildMode(Player player) {
        return buildModePlayers.contains(player.getUniqueId());
    }

    public void addBuildMode(Player player) {
        buildModePlayers.add(player.getUniqueId());
    }

    public void removeBuildMode(Player player) {
        buildModePlayers.remove(player.getUniqueId());
    }
}

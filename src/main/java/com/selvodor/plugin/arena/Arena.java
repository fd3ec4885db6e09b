/*
 * Holds one arena's configuration and runtime state: named teleport points, the cuboid game
 * region, player membership, player limits, an enabled flag and the current GameState. Setting the
 * region triggers a snapshot of its blocks through the owned ArenaStructure, which resetArena
 * later writes back. Between those two steps, applySurface and clearAboveSurface rewrite the floor
 * layer and the space above it. isSetupComplete and canStart combine the stored fields into
 * readiness checks, so the setters must have filled the required locations and a complete region
 * before a game can begin.
 */
package com.selvodor.plugin.arena;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.game.GameState;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class Arena {

    private final SelvodorPlugin plugin;
    private final String name;
    /**
     * Members are stored by UUID in a HashSet, so adding the same player twice keeps a single
     * entry and leaves the count unchanged.
     */
    private final Set<UUID> players;
    /**
     * Block snapshot of the game region, filled by captureDefaultLayout and written back by
     * resetArena.
     */
    private final ArenaStructure structure = new ArenaStructure();
    
    private Location lobbySpawn;
    private Location waitingLobby; 
    private Location gameSpawn;
    private Location winnerTeleport;
    private Location loserTeleport;
    private Location podiumLocation;
    private ArenaRegion gameRegion;
    
    private boolean enabled;
    private GameState gameState;

    private int maxPlayers;
    private int minPlayers;

    /**
     * A new arena starts disabled because enabled defaults to false. It is in the WAITING state
     * and allows between 2 and 16 players.
     */
    public Arena(SelvodorPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
        this.players = new HashSet<>();
        this.gameState = GameState.WAITING;
        this.maxPlayers = 16;
        this.minPlayers = 2;
    }

    // ===== Getters/Setters =====

    public String getName() {
        return name;
    }

    public Location getLobbySpawn() {
        return lobbySpawn;
    }

    public void setLobbySpawn(Location lobbySpawn) {
        this.lobbySpawn = lobbySpawn;
    }

    public Location getWaitingLobby() {
        return waitingLobby;
    }

    public void setWaitingLobby(Location waitingLobby) {
        this.waitingLobby = waitingLobby;
    }

    public Location getGameSpawn() {
        return gameSpawn;
    }

    public void setGameSpawn(Location gameSpawn) {
        this.gameSpawn = gameSpawn;
    }

    public Location getWinnerTeleport() {
        return winnerTeleport;
    }

    public void setWinnerTeleport(Location winnerTeleport) {
        this.winnerTeleport = winnerTeleport;
    }

    public Location getLoserTeleport() {
        return loserTeleport;
    }

    public void setLoserTeleport(Location loserTeleport) {
        this.loserTeleport = loserTeleport;
    }

    public Location getPodiumLocation() {
        return podiumLocation;
    }

    public void setPodiumLocation(Location podiumLocation) {
        this.podiumLocation = podiumLocation;
    }

    public ArenaRegion getGameRegion() {
        return gameRegion;
    }

    /**
     * Replacing the region immediately re-snapshots it, so the saved layout is whatever the blocks
     * look like at the moment of this call. A null or incomplete region skips the capture and
     * leaves the previous snapshot in place.
     */
    public void setGameRegion(ArenaRegion gameRegion) {
        this.gameRegion = gameRegion;
        captureDefaultLayout();
    }

    public void captureDefaultLayout() {
        if (gameRegion != null && gameRegion.isComplete()) {
            structure.capture(gameRegion);
        }
    }

    public boolean hasDefaultLayout() {
        return structure.isCaptured();
    }

    /**
     * If no snapshot exists yet, the region's present blocks are captured first, so the restore
     * then writes back exactly those blocks. When there is no usable region, the structure skips
     * the block work and only runs the callback.
     */
    public void resetArena(Runnable callback) {
        if (!structure.isCaptured()) {
            captureDefaultLayout();
        }
        structure.restore(plugin, gameRegion, callback);
    }

    /**
     * Overwrites only the bottom layer of the region (y = minY) with the given material. For a
     * region spanning x 0..9 and z 0..9 that is 100 blocks. A null material, an incomplete region
     * or a region with no world leaves everything untouched.
     */
    public void applySurface(Material material) {
        if (material == null || gameRegion == null || !gameRegion.isComplete()) {
            return;
        }

        World world = gameRegion.getWorld();
        if (world == null) {
            return;
        }

        int y = gameRegion.getMinY();
        for (int x = gameRegion.getMinX(); x <= gameRegion.getMaxX(); x++) {
            for (int z = gameRegion.getMinZ(); z <= gameRegion.getMaxZ(); z++) {
                Block block = world.getBlockAt(x, y, z);
                block.setType(material);
            }
        }
    }

    /**
     * Sets every block from one above the floor up to maxY to air, leaving the floor layer itself
     * intact.
     */
    public void clearAboveSurface() {
        if (gameRegion == null || !gameRegion.isComplete()) {
            return;
        }

        World world = gameRegion.getWorld();
        if (world == null) {
            return;
        }

        int minY = gameRegion.getMinY();
        int maxY = gameRegion.getMaxY();

        for (int x = gameRegion.getMinX(); x <= gameRegion.getMaxX(); x++) {
            for (int z = gameRegion.getMinZ(); z <= gameRegion.getMaxZ(); z++) {
                for (int y = minY + 1; y <= maxY; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    
                    // Blocks whose material name contains BARRIER are kept, so barrier walls
                    // placed inside the region survive the clear.
                    if (!block.getType().name().contains("BARRIER")) {
                        block.setType(Material.AIR);
                    }
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public GameState getGameState() {
        return gameState;
    }

    public void setGameState(GameState gameState) {
        this.gameState = gameState;
    }

    /**
     * Returns the live set, not a copy, so callers that modify it change the arena's membership
     * directly.
     */
    public Set<UUID> getPlayers() {
        return players;
    }

    public void addPlayer(UUID player) {
        players.add(player);
    }

    public void removePlayer(UUID player) {
        players.remove(player);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public int getMinPlayers() {
        return minPlayers;
    }

    public void setMinPlayers(int minPlayers) {
        this.minPlayers = minPlayers;
    }

    /**
     * Both bounds are inclusive, hence the +1: minX 10 and maxX 19 give a width of 10. An
     * incomplete region reports 0.
     */
    public int getRegionSizeX() {
        if (gameRegion == null || !gameRegion.isComplete()) {
            return 0;
        }
        return (gameRegion.getMaxX() - gameRegion.getMinX()) + 1;
    }

    public int getRegionSizeZ() {
        if (gameRegion == null || !gameRegion.isComplete()) {
            return 0;
        }
        return (gameRegion.getMaxZ() - gameRegion.getMinZ()) + 1;
    }

    /**
     * Both horizontal axes must reach the minimum, so a 20 by 8 region fails a check of 10.
     * Without a complete region both sizes are 0, and any positive minimum fails.
     */
    public boolean meetsRegionSize(int min) {
        return getRegionSizeX() >= min && getRegionSizeZ() >= min;
    }


    /**
     * The podium location is not part of this check, so an arena can be ready without one.
     */
    public boolean isSetupComplete() {
        return lobbySpawn != null && waitingLobby != null && gameSpawn != null && gameRegion != null && gameRegion.isComplete()
            && winnerTeleport != null && loserTeleport != null;
    }

    /**
     * A game can start only when the arena is enabled, fully set up, has at least minPlayers
     * members and is still WAITING. Any other game state blocks a start.
     */
    public boolean canStart() {
        return isEnabled() && isSetupComplete() 
            && getPlayerCount() >= minPlayers && gameState == GameState.WAITING;
    }

    /**
     * The >= comparison marks the arena full once the count reaches maxPlayers. It also stays full
     * if maxPlayers is later lowered below the current count.
     */
    public boolean isFull() {
        return getPlayerCount() >= maxPlayers;
    }
}

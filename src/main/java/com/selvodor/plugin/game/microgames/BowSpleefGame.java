package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Bow Spleef Game - Shoot the snow beneath other players' feet to make them fall!
 *
 * Last player standing wins.
 * If you fall off, you lose.
 */
public class BowSpleefGame extends Microgame implements Listener {

    /**
     * Players who dropped below the fall threshold; they stay excluded from the last-standing
     * count even while still listed as alive by the game.
     */
    private final Set<UUID> fallenPlayers = new HashSet<>();
    /**
     * Every platform block turned to snow; only blocks in this set can be shot away, so arrows
     * never remove arena or outside blocks.
     */
    private final Set<Location> snowLayer = new HashSet<>();

    /**
     * Expanded platform bounds for bowspleef (larger than game region), set by createSnowSurface;
     * platformWorld stays null if the region was missing or incomplete, which makes
     * teleportPlayersSpread fall back to teleportPlayers.
     */
    private World platformWorld;
    private int platformY;
    private int platformMinX, platformMaxX, platformMinZ, platformMaxZ;

    // Stored blocks outside game region (to restore on end)
    private final Map<Location, Material> savedOutsideBlocks = new HashMap<>();

    public BowSpleefGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
    }

    @Override
    public void start() {
        // Create snow surface
        createSnowSurface();

        // Teleport players spread across the expanded platform
        teleportPlayersSpread();

        // Give bows and arrows
        giveBowAndArrows();

        Bukkit.getPluginManager().registerEvents(this, plugin);

        broadcast("§b§lBOW SPLEEF!");
        broadcast("§7Shoot the snow beneath other players!");

        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls();

        // Check for players who fell more than 3 blocks below the bottom of the game region
        ArenaRegion region = arena.getGameRegion();
        if (region == null) return;

        // Threshold is the lowest Y of the region, which is also the snow layer's Y, so a player
        // counts as fallen once more than 3 blocks below the platform.
        double fallThreshold = Math.min(region.getPos1().getY(), region.getPos2().getY());

        for (UUID uuid : game.getAlivePlayers()) {
            if (fallenPlayers.contains(uuid)) continue;
            // Players already decided this round are skipped so addLoser is never called twice for
            // the same player.
            if (winners.contains(uuid) || losers.contains(uuid)) continue;

            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.getLocation().getY() < fallThreshold - 3) {
                fallenPlayers.add(uuid);
                addLoser(uuid);
                player.sendMessage("§c§l✖ You fell off!");
            }
        }

        // Check for last player standing
        int aliveCount = 0;
        UUID lastPlayer = null;
        for (UUID uuid : game.getAlivePlayers()) {
            if (!fallenPlayers.contains(uuid) && !losers.contains(uuid)) {
                aliveCount++;
                lastPlayer = uuid;
            }
        }

        // With one survivor left the winner is recorded once; the timer keeps running, so the
        // remaining fallen players do not end the round early. If everyone falls, aliveCount is 0
        // and nobody wins here.
        if (aliveCount == 1 && lastPlayer != null && !winners.contains(lastPlayer)) {
            addWinner(lastPlayer);
            Player winner = Bukkit.getPlayer(lastPlayer);
            if (winner != null) {
                winner.sendMessage("§a§l✔ You're the last one standing!");
            }
        }
    }

    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }

        // Anyone still alive wins
        for (UUID uuid : game.getAlivePlayers()) {
            // Survivors at timeout all win; fallen players were already added as losers in tick.
            if (!fallenPlayers.contains(uuid) && !winners.contains(uuid) && !losers.contains(uuid)) {
                addWinner(uuid);
            }
        }

        // Remove items from all players
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
            }
        }

        // Restore blocks outside game region
        restoreOutsideBlocks();

        fallenPlayers.clear();
        snowLayer.clear();

        // Unregister listeners
        ProjectileHitEvent.getHandlerList().unregister(this);
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        
        Player victim = (Player) event.getEntity();
        // Non-players and players outside this game are left untouched, so the listener does not
        // interfere with other arenas.
        if (!game.getAlivePlayers().contains(victim.getUniqueId())) return;
        
        // Check if damager is an arrow
        if (!(event.getDamager() instanceof Arrow)) {
            // Melee and other non-arrow damage is cancelled so players can only affect each other
            // by shooting.
            event.setCancelled(true);
            return;
        }
        
        // Minimal damage to show the hit, healed back on the next tick
        event.setDamage(1.0);
        
        // One tick later the point of damage taken is given back, capped at max health, so hits
        // show knockback without wearing players down.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (victim.isOnline() && victim.getHealth() < victim.getMaxHealth()) {
                victim.setHealth(Math.min(victim.getMaxHealth(), victim.getHealth() + 1.0));
            }
        }, 1L);
    }

    @Override
    public String getName() {
        return "bow_spleef";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null; // We handle this specially
    }

    private void createSnowSurface() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) return;

        World world = region.getWorld();
        if (world == null) return;

        // Original region bounds
        int gameMinX = region.getMinX();
        int gameMaxX = region.getMaxX();
        int gameMinZ = region.getMinZ();
        int gameMaxZ = region.getMaxZ();
        // The platform sits on the lowest Y of the region, the same layer tick uses for the fall
        // threshold.
        int y = region.getMinY();

        // Expanded platform bounds (configured margin on each side)
        int margin = plugin.getConfigManager().getBowSpleefMargin();
        // Example: a region from X 0 to 10 with margin 5 gives a platform from X -5 to 15.
        int platformMinX = gameMinX - margin;
        int platformMaxX = gameMaxX + margin;
        int platformMinZ = gameMinZ - margin;
        int platformMaxZ = gameMaxZ + margin;

        // Store platform bounds for teleporting
        this.platformWorld = world;
        this.platformY = y;
        this.platformMinX = platformMinX;
        this.platformMaxX = platformMaxX;
        this.platformMinZ = platformMinZ;
        this.platformMaxZ = platformMaxZ;

        // Material for the whole platform
        Material snowMaterial = getMaterial("SNOW_BLOCK", "SNOW_BLOCK");

        for (int x = platformMinX; x <= platformMaxX; x++) {
            for (int z = platformMinZ; z <= platformMaxZ; z++) {
                Location loc = new Location(world, x, y, z);
                Block block = loc.getBlock();

                // Check if outside original game region - save and modify
                boolean isOutsideRegion = (x < gameMinX || x > gameMaxX || z < gameMinZ || z > gameMaxZ);

                // Only blocks outside the region are saved, keyed by a cloned location so the map
                // key cannot change as the loop reuses coordinates.
                if (isOutsideRegion) {
                    // Save original block before replacing
                    savedOutsideBlocks.put(loc.clone(), block.getType());
                }

                // Set all blocks within platform to snow
                block.setType(snowMaterial);
                snowLayer.add(loc.clone());
            }
        }

        broadcast("§bSnow surface created! Shoot it with your bow!");
    }

    /**
     * Teleport players spread around the center of the expanded platform.
     */
    private void teleportPlayersSpread() {
        // Use platform bounds if set, otherwise fallback
        if (platformWorld == null) {
            teleportPlayers();
            return;
        }

        List<UUID> alivePlayers = new ArrayList<>(game.getAlivePlayers());
        int playerCount = alivePlayers.size();
        if (playerCount == 0) return;

        // Calculate grid arrangement centered on platform
        int gridSize = Math.max(1, (int) Math.ceil(Math.sqrt(playerCount)));

        double centerX = (platformMinX + platformMaxX) / 2.0;
        double centerZ = (platformMinZ + platformMaxZ) / 2.0;
        double spacing = 3.0; // 3 blocks between players

        // Calculate starting offset
        double startX = centerX - ((gridSize - 1) * spacing / 2.0);
        double startZ = centerZ - ((gridSize - 1) * spacing / 2.0);

        for (int i = 0; i < playerCount; i++) {
            UUID uuid = alivePlayers.get(i);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Players fill the grid row by row: index divided by gridSize picks the row along
                // Z, the remainder the column along X.
                int row = i / gridSize;
                int column = i % gridSize;

                double x = startX + (column * spacing) + 0.5;
                double z = startZ + (row * spacing) + 0.5;

                // Keep within platform bounds
                x = Math.max(platformMinX + 0.5, Math.min(platformMaxX + 0.5, x));
                z = Math.max(platformMinZ + 0.5, Math.min(platformMaxZ + 0.5, z));

                // One block above the snow so players stand on it instead of inside it.
                player.teleport(new Location(platformWorld, x, platformY + 1, z));
            }
        }
    }

    /**
     * Restore blocks that were outside the original game region.
     */
    private void restoreOutsideBlocks() {
        // Each saved block is put back to its material only; other block data is not restored.
        for (Map.Entry<Location, Material> entry : savedOutsideBlocks.entrySet()) {
            entry.getKey().getBlock().setType(entry.getValue());
        }
        savedOutsideBlocks.clear();
        platformWorld = null;
    }

    private void giveBowAndArrows() {
        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();

                // Give bow
                ItemStack bow = new ItemStack(getMaterial("BOW", "BOW"));
                player.getInventory().addItem(bow);

                // Give plenty of arrows
                Material arrowMat = getMaterial("ARROW", "ARROW");
                player.getInventory().addItem(new ItemStack(arrowMat, 64));
            }
        }
    }

    @EventHandler
    public void onArrowHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow)) return;

        Arrow arrow = (Arrow) event.getEntity();
        // Only arrows shot by this game's players are handled; archery elsewhere is left alone.
        if (!(arrow.getShooter() instanceof Player)
                || !game.getAlivePlayers().contains(((Player) arrow.getShooter()).getUniqueId())) return;
        
        // Always remove the arrow so it doesn't stick anywhere
        arrow.remove();

        // Remove the snow block that was hit
        try {
            Block hitBlock = event.getHitBlock();
            // Block locations have integer coordinates and no rotation, so they match the keys
            // stored in snowLayer.
            if (hitBlock != null && snowLayer.contains(hitBlock.getLocation())) {
                hitBlock.setType(Material.AIR);
                snowLayer.remove(hitBlock.getLocation());
            }
        } catch (NoSuchMethodError e) {
            // Servers without getHitBlock: use the arrow's location instead
            Block block = arrow.getLocation().getBlock();
            if (snowLayer.contains(block.getLocation())) {
                block.setType(Material.AIR);
                snowLayer.remove(block.getLocation());
            }
        }
    }
}

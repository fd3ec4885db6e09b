/*
 * Runs a free-for-all round. start teleports players to the game spawn, gives each an iron sword
 * and full iron armour at full health, scatters lava, cobwebs and hostile mobs at random spots,
 * and starts the base timer with ten extra seconds. Deaths never happen: the damage handler
 * cancels a lethal hit, heals the player and marks them a loser, and falls into the void also
 * count as losses. tick ends the round when at most one undecided player remains and makes that
 * player the winner. end rewards undecided players, clears inventories, heals everyone, removes
 * the spawned mobs and unregisters the listener.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

public class PvPMadnessGame extends Microgame implements Listener {
    /**
     * Mobs spawned this round, kept so end can remove those still valid.
     */
    private final List<Entity> spawnedMobs = new ArrayList<>();

    public PvPMadnessGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
    }

    @Override
    public void start() {
        teleportPlayers();

        Bukkit.getPluginManager().registerEvents(this, plugin);

        Material sword = getMaterial("IRON_SWORD", "IRON_SWORD");
        Material helmet = getMaterial("IRON_HELMET", "IRON_HELMET");
        Material chestplate = getMaterial("IRON_CHESTPLATE", "IRON_CHESTPLATE");
        Material leggings = getMaterial("IRON_LEGGINGS", "IRON_LEGGINGS");
        Material boots = getMaterial("IRON_BOOTS", "IRON_BOOTS");

        for (UUID uuid : game.getAlivePlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.getInventory().clear();
                player.getInventory().addItem(new ItemStack(sword));
                player.getInventory().setHelmet(new ItemStack(helmet));
                player.getInventory().setChestplate(new ItemStack(chestplate));
                player.getInventory().setLeggings(new ItemStack(leggings));
                player.getInventory().setBoots(new ItemStack(boots));
                player.setHealth(player.getMaxHealth());
            }
        }

        // Spawnowanie mobów i hazardów
        spawnHazardsAndMobs();

        broadcast("§4§lPVP MADNESS!");
        broadcast("§7Fight to the death! Last one standing wins!");

        // Ten seconds longer than the regular microgame duration.
        startTimer(plugin.getConfigManager().getMicrogameDuration() + 10);
    }

    // Wykonuje się co sekundę - sprawdzenie ile osob zyje
    @Override
    public void tick() {
        checkVoidFalls();

        // Sprawdzimy ilu zywych graczy zostalo
        int aliveCount = 0;
        // Counts undecided players on the game's roster and keeps the last one seen, which is the
        // survivor when the count is exactly one.
        UUID lastAlive = null;
        for (UUID uuid : game.getAlivePlayers()) {
            if (!winners.contains(uuid) && !losers.contains(uuid)) {
                aliveCount++;
                lastAlive = uuid;
            }
        }

        // Fires at one or zero: four players with three losers leaves one, who wins. A round that
        // starts with a single player ends on its first tick with that player winning.
        if (aliveCount <= 1 && !hasEnded && gameTask != null) {
            // Przerywanie gry
            hasEnded = true;
            gameTask.cancel();
            gameTask = null;
            if (lastAlive != null) {
                addWinner(lastAlive);
            }
            Bukkit.getScheduler().runTaskLater(plugin, () -> game.endRound(), 20L);
        }
    }

    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }

        // Dodaj jako winners wszystkich przezywszych
        for (UUID uuid : game.getAlivePlayers()) {
            // Anyone still undecided when the round ends lasted to the end and wins.
            if (!losers.contains(uuid) && !winners.contains(uuid)) {
                addWinner(uuid);
            }
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                // Clears the inventory and heals every player on the roster, winners and losers
                // alike.
                player.getInventory().clear();
                player.setHealth(player.getMaxHealth());
            }
        }

        // Usuń spawned moby
        for (Entity mob : spawnedMobs) {
            // Mobs already dead or removed are skipped.
            if (mob != null && mob.isValid()) {
                mob.remove();
            }
        }
        spawnedMobs.clear();
        // Unregisters from both damage handler lists, covering both handlers of this listener.
        EntityDamageByEntityEvent.getHandlerList().unregister(this);
        EntityDamageEvent.getHandlerList().unregister(this);
    }

    @Override
    public String getName() {
        return "pvp_madness";
    }

    @Override
    public Material getSurfaceMaterial() {
        return getMaterial("NETHERRACK", "NETHERRACK");
    }

    private void spawnHazardsAndMobs() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) {
            return;
        }

        // Five rounds each place one lava block, one cobweb and one mob, so there are up to five
        // of each, fewer when spots repeat or a spawn throws.
        Random random = new Random();
        // Bounds are inclusive, so nextInt(max - min + 1) can pick any column: minX 10 and maxX 20
        // give nextInt(11), so X runs from 10 to 20.
        int minX = region.getMinX();
        int maxX = region.getMaxX();
        int minZ = region.getMinZ();
        int maxZ = region.getMaxZ();
        int y = region.getMinY();

        Material web = getMaterial("COBWEB", "WEB");
        Material lava = getMaterial("LAVA", "LAVA");

        // Spawnowanie hazardów i mobów
        for (int i = 0; i < 5; i++) {
            // Hazardy: lawa na podłodze i pajęczyna blok wyżej
            Block lavaBlock = region.getWorld().getBlockAt(
                minX + random.nextInt(maxX - minX + 1),
                y,
                minZ + random.nextInt(maxZ - minZ + 1)
            );
            // Lava replaces a block on the region's lowest Y, while the cobweb goes one block
            // higher at a separately chosen column, so the two need not line up.
            lavaBlock.setType(lava);

            Block webBlock = region.getWorld().getBlockAt(
                minX + random.nextInt(maxX - minX + 1),
                y + 1,
                minZ + random.nextInt(maxZ - minZ + 1)
            );
            webBlock.setType(web);

            // Spawn losowych mobów
            Location mobLoc = new Location(
                region.getWorld(),
                minX + random.nextInt(maxX - minX + 1) + 0.5,
                y + 1,
                minZ + random.nextInt(maxZ - minZ + 1) + 0.5
            );
            
            // Losowy typ moba
            EntityType[] types = {
                EntityType.ZOMBIE,
                EntityType.SKELETON,
                EntityType.SPIDER
            };
            // Each mob's type is picked uniformly from the three.
            EntityType type = types[random.nextInt(types.length)];
            
            // A failed spawn is swallowed, so that mob is simply not added to spawnedMobs.
            try {
                Entity mob = region.getWorld().spawnEntity(mobLoc, type);
                spawnedMobs.add(mob);
            } catch (Exception e) {
                // Może być problem ze spawnowaniem na tym
            }
        }
    }

    // HIGH: runs after onEntityDamageByEntity has turned PvP back on, so a lethal hit stays cancelled.
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageEvent event) {
        // Covers every damage cause, including lava, mobs and falls, not just player hits.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (game.getAlivePlayers().contains(player.getUniqueId())) {
                // Gracz, który już skończył, nie otrzymuje obrażeń
                if (winners.contains(player.getUniqueId()) || losers.contains(player.getUniqueId())) {
                    // Decided players wait at the winner or loser spot and take no damage there.
                    event.setCancelled(true);
                    return;
                }
                
                // Śmiertelny cios: zamiast śmierci gracz jest leczony i przegrywa
                if (player.getHealth() - event.getFinalDamage() <= 0) {
                    event.setCancelled(true);
                    player.setHealth(player.getMaxHealth());
                    addLoser(player.getUniqueId());
                    player.sendMessage("§c§l✖ You died!");
                }
            }
        }
    }

    /**
     * ignoreCancelled defaults to false, so this also sees hits cancelled by lower-priority
     * listeners and re-enables them when both players are on the game's roster; listeners at HIGH
     * or above can still cancel afterwards.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player && event.getEntity() instanceof Player) {
            Player damager = (Player) event.getDamager();
            Player victim = (Player) event.getEntity();
            
            if (game.getAlivePlayers().contains(damager.getUniqueId()) && 
                game.getAlivePlayers().contains(victim.getUniqueId())) {
                event.setCancelled(false); // Pozwól na PVP
            }
        }
    }
}

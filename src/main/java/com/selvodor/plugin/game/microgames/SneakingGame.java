/*
 * Runs a microgame where players must be crouching once a short warning phase ends. start moves
 * players into the region, registers an inner listener that cancels darkness and blindness effects
 * when that event class exists, and spawns an immobilised, named guard at the region's centre.
 * Each tick first counts the grace period down with titles, then marks anyone not sneaking as a
 * loser. end makes every remaining alive player who was never marked a winner and removes the
 * guard and the inner listener.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Sneaking Game - Keep sneaking so the guard doesn't hear you
 */
public class SneakingGame extends Microgame implements Listener {

    private int gracePeriod = 3; // seconds before detection starts
    private Entity guardEntity;
    private Listener darknessListener;

    public SneakingGame(SelvodorPlugin plugin, Game game, Arena arena) {
        super(plugin, game, arena);
    }

    @Override
    public void start() {
        // Teleport players to game region
        teleportPlayers();
        
        Bukkit.getPluginManager().registerEvents(this, plugin);
        
        // Register Darkness listener if the potion effect event is supported
        try {
            // Loading the event class by name decides whether the inner listener can be
            // registered; if the class is absent, no effects are blocked and darknessListener
            // stays null.
            Class.forName("org.bukkit.event.entity.EntityPotionEffectEvent");
            darknessListener = new DarknessListener();
            Bukkit.getPluginManager().registerEvents(darknessListener, plugin);
        } catch (ClassNotFoundException e) {
            // Ignore on versions without the event
        }

        broadcast("§c§lDON'T STAND UP!");
        broadcast("§7Sneak immediately! The guard is listening...");

        // Reset on each start so the countdown always begins at 3.
        gracePeriod = 3;

        // Spawn guard at the center of the game region
        Location center = null;
        if (arena.getGameRegion() != null && arena.getGameRegion().isComplete()) {
            Location pos1 = arena.getGameRegion().getPos1();
            Location pos2 = arena.getGameRegion().getPos2();
            double centerX = (pos1.getX() + pos2.getX()) / 2.0;
            double centerZ = (pos1.getZ() + pos2.getZ()) / 2.0;
            // The guard stands one block above the region's lower layer, horizontally at the
            // midpoint of the two corners.
            double centerY = Math.min(pos1.getY(), pos2.getY());
            center = new Location(pos1.getWorld(), centerX, centerY + 1, centerZ);
        }

        if (center != null) {
            try {
                EntityType guardType = null;
                // Prefers the warden type and falls back to the iron golem when that constant does
                // not exist; any failure while spawning leaves guardEntity null, which end checks
                // for.
                try {
                    guardType = EntityType.valueOf("WARDEN");
                } catch (IllegalArgumentException e) {
                    guardType = EntityType.valueOf("IRON_GOLEM");
                }

                guardEntity = center.getWorld().spawnEntity(center, guardType);

                if (guardEntity instanceof LivingEntity) {
                    LivingEntity livingGuard = (LivingEntity) guardEntity;
                    // Slowness at amplifier 255 and jump boost at 128, both without ambient flag
                    // or particles, hold the guard in place until end removes it.
                    livingGuard.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 999999, 255, false, false));
                    livingGuard.addPotionEffect(new PotionEffect(PotionEffectType.JUMP, 999999, 128, false, false));
                    livingGuard.setCustomName("§4§lThe Guard");
                    livingGuard.setCustomNameVisible(true);
                }
            } catch (Exception e) {
                // Guard could not be spawned
            }
        }
        
        startTimer(plugin.getConfigManager().getMicrogameDuration());
    }

    @Override
    public void tick() {
        checkVoidFalls(); // Prevent death

        // The first three tick calls show 3, 2 and 1; the sneaking check first runs on the fourth
        // call.
        if (gracePeriod > 0) {
            // Warning phase
            for (UUID playerId : game.getAlivePlayers()) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null && !winners.contains(playerId) && !losers.contains(playerId)) {
                    // Title timings are in ticks: no fade in or out, 25 ticks on screen.
                    player.sendTitle("§e" + gracePeriod + "s to sneak", "§7Crouch now!", 0, 25, 0);
                }
            }
            gracePeriod--;
            return;
        }

        // Check if players are sneaking
        for (UUID playerId : game.getAlivePlayers()) {
            // A player already marked either way is skipped, so each player can be caught only
            // once and gets no further titles.
            if (winners.contains(playerId) || losers.contains(playerId)) continue;

            Player player = Bukkit.getPlayer(playerId);
            if (player == null) continue;

            // A single check that finds a player standing after the grace period is enough to lose
            // the round.
            if (!player.isSneaking()) {
                // Player stood up = loses
                player.sendMessage("§c§l✖ The guard heard you!");
                addLoser(playerId);
            } else {
                player.sendTitle("", "§aKeep sneaking...", 0, 25, 0);
            }
        }
    }

    @Override
    public void end() {
        if (gameTask != null) {
            gameTask.cancel();
        }

        // Everyone who was not caught wins
        for (UUID playerId : game.getAlivePlayers()) {
            // No action is needed to win: any alive player never added to losers becomes a winner
            // here.
            if (!losers.contains(playerId) && !winners.contains(playerId)) {
                addWinner(playerId);
            }
        }

        // Remove guard
        if (guardEntity != null && guardEntity.isValid()) {
            guardEntity.remove();
        }

        if (darknessListener != null) {
            // Only the inner listener is unregistered from this event's handler list.
            EntityPotionEffectEvent.getHandlerList().unregister(darknessListener);
        }
    }

    @Override
    public String getName() {
        return "sneaking";
    }

    @Override
    public Material getSurfaceMaterial() {
        return null; // Sneaking doesn't use a themed surface
    }

    /**
     * Listener that blocks Darkness/Blindness effects on players in the game
     */
    private class DarknessListener implements Listener {
        @EventHandler
        public void onPotionEffect(EntityPotionEffectEvent event) {
            if (!(event.getEntity() instanceof Player)) return;
            Player player = (Player) event.getEntity();
            if (!game.getAlivePlayers().contains(player.getUniqueId())) return;
            // Once the game has ended, effects are no longer blocked, even before end() unregisters
            // this inner listener.
            if (hasEnded) return;
            
            // Block Darkness/Blindness effects actively
            String effectName = event.getModifiedType().getName();
            if (effectName.equals("DARKNESS") || effectName.equals("BLINDNESS")) {
                event.setCancelled(true);
            }
        }
    }
}

package com.selvodor.plugin.listeners;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;
import com.selvodor.plugin.game.GameState;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Decides which damage reaches arena players; non-players and players outside arenas are left
 * alone.
 */
public class EntityDamageListener implements Listener {

    private final SelvodorPlugin plugin;

    public EntityDamageListener(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOW priority runs before normal-priority handlers, so they see the cancelled flag this sets.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Player player = (Player) event.getEntity();
        Arena arena = plugin.getArenaManager().getPlayerArena(player);

        if (arena == null) {
            // Not in an arena - leave damage untouched
            return;
        }

        // Cancel damage in lobby/waiting
        if (arena.getGameState() != GameState.IN_GAME) {
            event.setCancelled(true);
            return;
        }

        // Cancel damage during pause between microgames
        Game game = plugin.getGameManager().getGame(arena);
        // With no game or no current microgame, control reaches the final cancel, so even void
        // damage is blocked then.
        if (game != null && game.getCurrentMicrogame() != null) {
            // Void damage passes during the pause so players who fall out of the map still die
            // instead of falling forever.
            if (!game.isMicrogameActive()) {
                // During pause - only cancel if NOT void
                if (event.getCause() != EntityDamageEvent.DamageCause.VOID) {
                    event.setCancelled(true);
                }
                return;
            }

            // Special handling for specific microgames
            String gameName = game.getCurrentMicrogame().getName();

            // These microgames allow damage dealt by other players
            if (gameName.equals("slime_floor") || gameName.equals("king_of_the_hill") ||
                    gameName.equals("bow_spleef") || gameName.equals("stand_on_color") ||
                    gameName.equals("tnt_bow") || gameName.equals("pvp_madness")) {

                // Allow PvP in pvp games
                if (gameName.equals("tnt_bow") || gameName.equals("pvp_madness")) {
                    // In these two games every cause passes, including fall and projectile damage
                    // from non-players.
                    return; // Allow everything in PvP games
                }

                // Check if damage is from entity
                if (event instanceof EntityDamageByEntityEvent) {
                    EntityDamageByEntityEvent pvpEvent = (EntityDamageByEntityEvent) event;
                    // A projectile's damager is the projectile, not the shooter, so arrows fall
                    // through to the void-only rule here.
                    if (pvpEvent.getDamager() instanceof Player) {
                        // Allow player vs player damage
                        return;
                    }
                }
            }

            // Otherwise only void damage goes through
            if (event.getCause() != EntityDamageEvent.DamageCause.VOID) {
                event.setCancelled(true);
            }
            return;
        }

        // No active microgame - cancel damage
        event.setCancelled(true);
    }
}

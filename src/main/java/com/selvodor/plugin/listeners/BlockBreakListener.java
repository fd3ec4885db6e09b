/*
 * Decides whether a player may break a block. Players in build mode, or in no arena, are left
 * alone. Arena players cannot break anything within five blocks of the arena's winner or loser
 * teleport point. Otherwise they may break blocks only while the game is running and the active
 * microgame is named break_blocks. Each event reads arena state from the arena manager and the
 * current microgame from the game manager, and the event is cancelled by default.
 */
package com.selvodor.plugin.listeners;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;
import com.selvodor.plugin.game.GameState;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BlockBreakListener implements Listener {

    private final SelvodorPlugin plugin;

    public BlockBreakListener(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();

        // Skip build mode
        if (plugin.getArenaManager().isInBuildMode(player)) {
            return;
        }

        Arena arena = plugin.getArenaManager().getPlayerArena(player);
        if (arena == null) {
            return;
        }

        Block block = event.getBlock();

        // Check if breaking winner/loser protection glass
        if (isProtectedGlass(arena, block.getLocation())) {
            event.setCancelled(true);
            player.sendMessage("§c✖ Can't break this glass!");
            return;
        }

        // Outside game - cancel everything else
        if (arena.getGameState() != GameState.IN_GAME) {
            event.setCancelled(true);
            return;
        }

        Game game = plugin.getGameManager().getGame(arena);

        // Allow breaking only in break_blocks microgame
        if (game != null && game.isMicrogameActive()) {
            if (game.getCurrentMicrogame() != null &&
                    "break_blocks".equals(game.getCurrentMicrogame().getName())) {
                return; // Allow
            }
        }

        // Default: cancel
        event.setCancelled(true);
    }

    private boolean isProtectedGlass(Arena arena, Location blockLoc) {
        // Check winner teleport (glass barrier)
        if (arena.getWinnerTeleport() != null) {
            Location winLoc = arena.getWinnerTeleport();
            // Location.distance throws when the two points are in different worlds, so the worlds
            // must match first.
            if (blockLoc.getWorld().equals(winLoc.getWorld())) {
                // Check if block is near the winner location (within 5 blocks)
                double distance = blockLoc.distance(winLoc);
                // Distance runs from the block's corner to the teleport point, giving a sphere of
                // radius 5. For example, a block 3 across and 4 down is exactly 5 away and is
                // protected.
                if (distance <= 5) {
                    return true;
                }
            }
        }
        // Check loser teleport
        if (arena.getLoserTeleport() != null) {
            Location loseLoc = arena.getLoserTeleport();
            if (blockLoc.getWorld().equals(loseLoc.getWorld())) {
                double distance = blockLoc.distance(loseLoc);
                if (distance <= 5) {
                    return true;
                }
            }
        }
        return false;
    }
}

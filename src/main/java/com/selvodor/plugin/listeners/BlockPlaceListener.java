/*
 * Cancels block placement for arena players unless a game exists and its active microgame is
 * build_snowgolem or build_up. Players in build mode or in no arena may place freely. There is no
 * game-state test here: only the presence of a Game and an active microgame decide.
 */
package com.selvodor.plugin.listeners;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class BlockPlaceListener implements Listener {

    private final SelvodorPlugin plugin;

    public BlockPlaceListener(SelvodorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();

        // Skip build mode
        if (plugin.getArenaManager().isInBuildMode(player)) {
            return;
        }

        Arena arena = plugin.getArenaManager().getPlayerArena(player);
        if (arena == null) {
            return;
        }

        Game game = plugin.getGameManager().getGame(arena);

        // No game - cancel
        if (game == null) {
            event.setCancelled(true);
            return;
        }

        // Allow placing only in certain microgames, while they run
        if (game.getCurrentMicrogame() != null && game.isMicrogameActive()) {
            String gameName = game.getCurrentMicrogame().getName();
            if (gameName.equals("build_snowgolem") || gameName.equals("build_up")) {
                return; // Allow
            }
        }

        // Default: cancel
        event.setCancelled(true);
    }
}

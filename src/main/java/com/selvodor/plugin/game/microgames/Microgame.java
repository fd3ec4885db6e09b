/*
 * Base for timed microgames, holding the plugin, game and arena, the winner and loser sets and the
 * repeating timer task. Subclasses implement start, tick and end. startTimer, called from a
 * subclass's start, runs tick once per second until timeLeft runs out and then ends the round.
 * addWinner and addLoser each decide a player at most once, move them to the arena's winner or
 * loser spot, and end the round a second later once all players on the game's roster are decided.
 * hasEnded is the shared flag that keeps the timer, subclass checks and checkAllPlayersFinished
 * from calling endRound more than once.
 */
package com.selvodor.plugin.game.microgames;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.arena.ArenaRegion;
import com.selvodor.plugin.game.Game;
import com.selvodor.plugin.utils.Compat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public abstract class Microgame {
    protected final SelvodorPlugin plugin;
    protected final Game game;
    protected final Arena arena;
    /**
     * Players decided this round; a player is in at most one of winners and losers, because
     * addWinner and addLoser both refuse anyone already in either.
     */
    protected final Set<UUID> winners;
    protected final Set<UUID> losers;
    /**
     * Set by startTimer and nulled once the round is ended; several end checks need it to be
     * non-null.
     */
    protected BukkitTask gameTask;
    /**
     * Seconds left on the timer, decremented after each tick call.
     */
    protected int timeLeft;
    /**
     * Set once the round is ending and checked before every endRound call, so only one happens.
     */
    protected boolean hasEnded = false;

    public Microgame(SelvodorPlugin plugin, Game game, Arena arena) {
        this.plugin = plugin;
        this.game = game;
        this.arena = arena;
        this.winners = new HashSet<>();
        this.losers = new HashSet<>();
        this.hasEnded = false;
    }

    public abstract void start();
    public abstract void tick();
    public abstract void end();
    public abstract String getName();
    public abstract Material getSurfaceMaterial(); // Stała wartość dla każdego mikrogamu

    protected void startTimer(int duration) {
        this.timeLeft = duration;
        // Runs first with no delay and then every 20 server ticks, one second apart. With a
        // duration of 30, tick runs 30 times and the 31st run ends the round at once, without the
        // one-second delay the other end paths use.
        gameTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (timeLeft <= 0) {
                // Koniec czasu - zakończ rundę, jeśli jeszcze się nie skończyła
                if (!hasEnded) {
                    hasEnded = true;
                    // Cancelling inside the task stops later runs, and nulling gameTask tells the
                    // other end checks that the timer is gone.
                    gameTask.cancel();
                    gameTask = null;
                    game.endRound();
                }
                return;
            }
            tick();
            timeLeft--;
        }, 0L, 20L);
    }

    protected void broadcast(String message) {
        game.broadcast(message);
    }

    protected void addWinner(UUID player) {
        // Does nothing for a player already decided, so the teleport and title happen once per
        // player and a loser of the round stays a loser.
        if (!winners.contains(player) && !losers.contains(player)) {
            winners.add(player);
            // Teleport zwycięzcy do YOU GOT GLASS
            teleportToGlass(player, true);
            checkAllPlayersFinished();
        }
    }

    protected void removeWinner(UUID player) {
        winners.remove(player);
    }

    protected void addLoser(UUID player) {
        // Same guard as addWinner, so a winner can never later become a loser and the loser
        // teleport happens only once.
        if (!winners.contains(player) && !losers.contains(player)) {
            losers.add(player);
            // Teleport przegranego do YOU DIDNT GET GLASS
            teleportToGlass(player, false);
            checkAllPlayersFinished();
        }
    }

    private void teleportToGlass(UUID playerUUID, boolean winner) {
        Player player = Bukkit.getPlayer(playerUUID);
        if (player == null) return;

        // The title and sound play only when the matching teleport spot is set; otherwise the
        // player stays where they are and is only recorded.
        if (winner) {
            // Teleport zwycięzcy i odpowiednich informowanie
            if (arena.getWinnerTeleport() != null) {
                player.teleport(arena.getWinnerTeleport());
                player.sendTitle("§a§l✔ COMPLETED", "§7You passed the minigame!", 10, 40, 10);
                playSound(player, "LEVEL_UP");
            }
        } else {
            if (arena.getLoserTeleport() != null) {
                player.teleport(arena.getLoserTeleport());
                player.sendTitle("§c§l✖ FAILED", "§7You didn't complete it!", 10, 40, 10);
                playSound(player, "ENDERMAN_TELEPORT");
            }
        }
    }

    private void checkAllPlayersFinished() {
        if (hasEnded) return;
        
        // Uses >= rather than == so the round still ends if the decided count overshoots the
        // roster size.
        int totalPlayers = game.getAlivePlayers().size();
        int finishedPlayers = winners.size() + losers.size();
        
        if (finishedPlayers >= totalPlayers && gameTask != null && !hasEnded) {
            hasEnded = true;
            gameTask.cancel();
            gameTask = null;
            // The one-second delay before endRound leaves time for the last teleport, title and
            // sound.
            Bukkit.getScheduler().runTaskLater(plugin, () -> game.endRound(), 20L);
        }
    }

    protected void checkVoidFalls() {
        ArenaRegion region = arena.getGameRegion();
        if (region == null || !region.isComplete()) {
            return;
        }
        
        // Five blocks below the region's lowest Y: with the region bottom at Y 64, anyone below Y
        // 59 counts as fallen.
        double voidY = Math.min(region.getPos1().getY(), region.getPos2().getY()) - 5;
        
        // Sprawdź tylko graczy, którzy jeszcze nie skończyli
        for (UUID uuid : game.getAlivePlayers()) {
            // Decided players are skipped, so a winner teleported to a low spot is not turned into
            // a loser here.
            if (winners.contains(uuid) || losers.contains(uuid)) {
                continue;
            }
            
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                continue;
            }
            
            if (player.getLocation().getY() < voidY) {
                player.sendMessage("§c§l✖ You fell into the void!");
                addLoser(uuid);
            }
        }
    }

    protected void playSound(Player player, String soundName) {
        Compat.sound(player, soundName);
    }

    protected void playSound(Player player, String soundName, float volume, float pitch) {
        Compat.sound(player, soundName, volume, pitch);
    }

    protected void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Compat.title(player, title, subtitle, fadeIn, stay, fadeOut);
    }

    protected Material getMaterial(String... names) {
        return Compat.material(names);
    }

    public Set<UUID> getWinners() {
        // Returns the set field itself, so callers see later additions.
        return winners;
    }

    protected void teleportPlayers() {
        // With no game spawn set, nobody is moved.
        if (arena.getGameSpawn() != null) {
            for (UUID uuid : game.getAlivePlayers()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    player.teleport(arena.getGameSpawn());
                }
            }
        }
    }
}

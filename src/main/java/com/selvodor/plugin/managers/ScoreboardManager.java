/*
 * Gives each arena player a private sidebar showing the top four current-game scores, the current
 * minigame or lobby status, and a server address line. createScoreboard builds a fresh board with
 * an objective named "selvodor" and records it under the player's UUID. updateScoreboard then
 * redraws that board from scratch and ignores untracked players. The config's scoreboard toggle is
 * checked on each create and update; when it is off, a tracked player is returned to the main
 * board. refreshAll rebuilds the boards of tracked online players who are still in an arena and
 * drops the rest.
 */
package com.selvodor.plugin.managers;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;
import com.selvodor.plugin.game.GameState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardManager {
    private final SelvodorPlugin plugin;
    /**
     * Only players in this map are redrawn or reset. A player who is not in it keeps whatever
     * board they have.
     */
    private final Map<UUID, Scoreboard> scoreboards;
    
    public ScoreboardManager(SelvodorPlugin plugin) {
        this.plugin = plugin;
        this.scoreboards = new HashMap<>();
    }
    
    /**
     * Always builds a new board, so calling it again for a tracked player replaces the old board
     * and its map entry.
     */
    public void createScoreboard(Player player, Arena arena) {
        if (!plugin.getConfigManager().isScoreboardEnabled()) {
            removeScoreboard(player);
            return;
        }
        
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
        // The objective name "selvodor" is how updateScoreboard finds this objective again.
        Objective objective = scoreboard.registerNewObjective("selvodor", "dummy");
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // The title is cut to 32 characters.
        objective.setDisplayName(trim(plugin.getConfigManager().getScoreboardTitle(), 32));
        
        player.setScoreboard(scoreboard);
        scoreboards.put(player.getUniqueId(), scoreboard);
        
        updateScoreboard(player, arena);
    }
    
    public void updateScoreboard(Player player, Arena arena) {
        if (!plugin.getConfigManager().isScoreboardEnabled()) {
            if (scoreboards.containsKey(player.getUniqueId())) {
                removeScoreboard(player);
            }
            return;
        }
        
        Scoreboard scoreboard = scoreboards.get(player.getUniqueId());
        if (scoreboard == null) return;
        
        Objective objective = scoreboard.getObjective("selvodor");
        if (objective == null) return;
        
        String primary = plugin.getConfigManager().getScoreboardColor("primary");
        String secondary = plugin.getConfigManager().getScoreboardColor("secondary");
        String gray = ChatColor.GRAY.toString();
        
        // Clear all scores
        for (String entry : scoreboard.getEntries()) {
            scoreboard.resetScores(entry);
        }
        
        // Scores count down from 15 because the sidebar shows the highest score first. Blank lines
        // use different numbers of spaces because entries are keyed by their text. With four score
        // rows, the lines run from 15 down to the address at 4.
        int line = 15;
        
        // Empty line at top
        setScore(objective, " ", line--);
        
        // Player scores section
        setScore(objective, primary + "Scores:", line--);
        
        // Collect current game points of all arena players
        Map<UUID, Integer> playerScores = new HashMap<>();
        for (UUID uuid : arena.getPlayers()) {
            // These are points in the running game, not lifetime stats.
            playerScores.put(uuid, plugin.getStatsManager().getCurrentGamePoints(uuid));
        }
        
        // Sort by score descending, keep the top 4
        List<Map.Entry<UUID, Integer>> sortedPlayers = playerScores.entrySet().stream()
            .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
            .limit(4)
            .collect(Collectors.toList());
        
        // Display top players
        int playerLine = line;
        for (Map.Entry<UUID, Integer> entry : sortedPlayers) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p != null) {
                String displayName = p.getName();
                // Names are cut to 11 characters; a 14-character name keeps only its first 11.
                if (displayName.length() > 11) {
                    displayName = displayName.substring(0, 11);
                }
                setScore(objective, primary + entry.getValue() + " " + gray + displayName, playerLine--);
            }
        }
        
        // If fewer than 4 players, fill remaining lines
        for (int i = sortedPlayers.size(); i < 4; i++) {
            // Filler rows must differ from one another, so makeUnique appends i reset codes. With
            // 2 players, the rows for i = 2 and i = 3 carry two and three resets.
            setScore(objective, makeUnique("  ", i), playerLine--);
        }
        
        line = playerLine;
        
        // Spacer
        setScore(objective, "   ", line--);
        
        // Minigame section
        setScore(objective, primary + "Minigame:", line--);
        
        Game game = plugin.getGameManager().getGame(arena);
        // A running microgame takes priority over the arena state.
        if (game != null && game.getCurrentMicrogame() != null) {
            // Get microgame name and format it nicely
            String displayName = formatGameName(game.getCurrentMicrogame().getName());
            // Get current round
            int currentRound = game.getCurrentRound();
            int maxRounds = game.getMaxRounds();
            
            setScore(objective, secondary + displayName, line--);
            setScore(objective, gray + "(" + currentRound + "/" + maxRounds + ")", line--);
        } else if (arena.getGameState() == GameState.WAITING) {
            setScore(objective, secondary + "Waiting...", line--);
            setScore(objective, gray + "Players: " + arena.getPlayerCount() + "/" + arena.getMaxPlayers(), line--);
        } else if (arena.getGameState() == GameState.STARTING) {
            setScore(objective, secondary + "Starting!", line--);
            setScore(objective, gray + "Get ready!", line--);
        } else {
            // Any other state without a microgame shows round 0 out of the configured round count.
            setScore(objective, secondary + "Waiting...", line--);
            setScore(objective, gray + "(0/" + plugin.getConfigManager().getRounds() + ")", line--);
        }
        
        // Empty line before IP
        setScore(objective, "    ", line--);
        
        // Server IP at bottom
        setScore(objective, gray + trim(plugin.getConfigManager().getScoreboardServerIP(), 38), line--);
    }
    
    /**
     * Known ids map to fixed names. Any other id is split on underscores and each word is
     * title-cased; for example, 'spleef_duel' becomes 'Spleef Duel'. Empty parts from doubled
     * underscores are skipped.
     */
    private String formatGameName(String name) {
        // Convert storage names to user-friendly display names
        return switch (name) {
            case "stand_on_color" -> "Stand On Color";
            case "break_blocks" -> "Break Blocks";
            case "collect_items" -> "Collect Items";
            case "jump_challenge" -> "Jump Challenge";
            case "hit_target" -> "Hit Target";
            case "dodge_anvils" -> "Dodge Anvils";
            case "find_item" -> "Find The Item";
            case "slime_floor" -> "Slime Floor";
            case "tnt_run" -> "TNT Run";
            default -> {
                // Fallback: capitalize first letter of each word
                String[] words = name.split("_");
                StringBuilder result = new StringBuilder();
                for (String word : words) {
                    if (word.length() > 0) {
                        result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase()).append(" ");
                    }
                }
                yield result.toString().trim();
            }
        };
    }
    
    /**
     * Appends index copies of ChatColor.RESET, which changes the entry's text without changing
     * what is shown.
     */
    private String makeUnique(String text, int index) {
        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < index; i++) {
            result.append(ChatColor.RESET);
        }
        return result.toString();
    }
    
    private String trim(String text, int max) {
        if (text == null) return "";
        return text.length() > max ? text.substring(0, max) : text;
    }
    
    /**
     * Caps the entry text at 40 characters. Entries are keyed by their text, so two calls with
     * equal text set the same line.
     */
    private void setScore(Objective objective, String text, int score) {
        if (text.length() > 40) {
            text = text.substring(0, 40);
        }
        
        objective.getScore(text).setScore(score);
    }
    
    public void removeScoreboard(Player player) {
        // Only a tracked player is given the server's main board back, which clears the sidebar;
        // any other player keeps their board.
        if (scoreboards.remove(player.getUniqueId()) != null) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }
    
    public boolean hasScoreboard(Player player) {
        return scoreboards.containsKey(player.getUniqueId());
    }
    
    /**
     * Iterates a copy of the keys, because both branches can remove entries from the map during
     * the loop. Players still in an arena get a fresh board; everyone else is returned to the main
     * board.
     */
    public void refreshAll() {
        for (UUID uuid : new HashSet<>(scoreboards.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                scoreboards.remove(uuid);
                continue;
            }
            
            Arena arena = plugin.getArenaManager().getPlayerArena(player);
            if (arena != null) {
                createScoreboard(player, arena);
            } else {
                removeScoreboard(player);
            }
        }
    }
}

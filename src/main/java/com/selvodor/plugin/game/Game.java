/*
 * Drives a match as a chain of scheduled tasks: start() launches a once-a-second countdown task,
 * which calls startNextRound when it reaches zero. That method picks a microgame, changes the
 * surface, runs a 3-2-1 title sequence and then starts the microgame. endRound scores the winners,
 * resets the arena and schedules the next startNextRound, until the round count passes maxRounds
 * and endGame ranks, teleports and removes everyone. The roundInProgress and microgameActive
 * flags, together with isRunning, keep late or repeated tasks from starting overlapping rounds or
 * scoring twice. removePlayer can end the match early, or cancel it while it is starting.
 */
package com.selvodor.plugin.game;

import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.microgames.BowSpleefGame;
import com.selvodor.plugin.game.microgames.BreakBlocksGame;
import com.selvodor.plugin.game.microgames.BuildSnowgolemGame;
import com.selvodor.plugin.game.microgames.BuildUpGame;
import com.selvodor.plugin.game.microgames.DodgeAnvilsGame;
import com.selvodor.plugin.game.microgames.EatFoodGame;
import com.selvodor.plugin.game.microgames.HitTargetGame;
import com.selvodor.plugin.game.microgames.JumpChallengeGame;
import com.selvodor.plugin.game.microgames.KingOfTheHillGame;
import com.selvodor.plugin.game.microgames.Microgame;
import com.selvodor.plugin.game.microgames.PvPMadnessGame;
import com.selvodor.plugin.game.microgames.SlimeFloorGame;
import com.selvodor.plugin.game.microgames.SneakingGame;
import com.selvodor.plugin.game.microgames.StandOnColorGame;
import com.selvodor.plugin.game.microgames.TntBowGame;
import com.selvodor.plugin.game.microgames.TriviaGame;
import com.selvodor.plugin.utils.Compat;
import com.selvodor.plugin.utils.MessageManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs one Selvodor match in an arena: a server-tick countdown, then maxRounds rounds of
 * microgames, then scoring, podium and teardown. All state is touched from scheduler tasks on the
 * main thread, so the round flags below are plain fields.
 */
public class Game {
    
    private final SelvodorPlugin plugin;
    private final Arena arena;
    /**
     * Everyone in the match, copied from the arena at construction; entries are only removed, and
     * broadcast and scoring iterate it.
     */
    private final Set<UUID> players;
    /**
     * Also a copy of the arena's players, but the getter hands out this live set, so changes made
     * through it affect round titles, teleports and the early-end check in removePlayer.
     */
    private final Set<UUID> alivePlayers;
    
    /**
     * Non-boss microgames first, boss last; startNextRound relies on the boss being at index
     * size() - 1.
     */
    private final List<Microgame> microgames;
    /**
     * Instances already played since the pool was last refilled; cleared together with microgames
     * when every non-boss game has run.
     */
    private final List<Microgame> usedMicrogames;
    private int currentRound;
    private int maxRounds;
    private Microgame currentMicrogame;
    
    private BukkitTask gameTask;
    private int countdown;
    /**
     * Decided once in start(); both computeWinPoints and the result messages read it.
     */
    private boolean doublePointsActive;
    
    /**
     * True from the moment startNextRound accepts a round until endRound's final task releases it,
     * so only one round chain runs at a time.
     */
    private boolean roundInProgress = false;
    /**
     * True only between the GO task starting the microgame and endRound (or endGame) ending it;
     * endRound ignores calls while it is false.
     */
    private boolean microgameActive = false;
    
    /**
     * Builds the game in STARTING-ready form but schedules nothing; start() must be called to
     * begin the countdown.
     */
    public Game(SelvodorPlugin plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
        // Separate copies, so removals from the match sets do not touch the arena's own list,
        // which is handled through arena.removePlayer.
        this.players = new HashSet<>(arena.getPlayers());
        this.alivePlayers = new HashSet<>(arena.getPlayers());
        this.microgames = new ArrayList<>();
        this.usedMicrogames = new ArrayList<>();
        this.currentRound = 0;
        // Round count and countdown seconds are read from config once, so config changes during a
        // match do not apply to it.
        this.maxRounds = plugin.getConfigManager().getRounds();
        this.countdown = plugin.getConfigManager().getCountdown();
        
        // Capture the default arena layout before game starts
        arena.captureDefaultLayout();
        
        this.doublePointsActive = false;
        
        // Runs after the layout capture, so microgames are built against an arena whose default
        // state is already recorded.
        initializeMicrogames();
    }
    
    /**
     * Fills the pool with fresh instances; startNextRound calls it again after clearing the list,
     * so repeated microgames never reuse an object that has already run.
     */
    private void initializeMicrogames() {
        // Available microgames (the last one is the boss game)
        microgames.add(new StandOnColorGame(plugin, this, arena));
        microgames.add(new BreakBlocksGame(plugin, this, arena));
        microgames.add(new BowSpleefGame(plugin, this, arena));
        microgames.add(new JumpChallengeGame(plugin, this, arena));
        microgames.add(new HitTargetGame(plugin, this, arena));
        microgames.add(new DodgeAnvilsGame(plugin, this, arena));
        microgames.add(new EatFoodGame(plugin, this, arena));
        microgames.add(new SlimeFloorGame(plugin, this, arena));
        microgames.add(new SneakingGame(plugin, this, arena));
        microgames.add(new TriviaGame(plugin, this, arena));
        
        microgames.add(new BuildSnowgolemGame(plugin, this, arena));
        microgames.add(new TntBowGame(plugin, this, arena));
        microgames.add(new PvPMadnessGame(plugin, this, arena));
        microgames.add(new BuildUpGame(plugin, this, arena));
        
        // Boss game, played only in the last round
        microgames.add(new KingOfTheHillGame(plugin, this, arena));
    }
    
    /**
     * Sets STARTING, rolls the double-points chance, zeroes each player's match points and gives
     * online players a scoreboard, then starts the countdown task.
     */
    public void start() {
        arena.setGameState(GameState.STARTING);
        
        // Check for double points event
        if (plugin.getConfigManager().isDoublePointsEventEnabled()) {
            double chance = plugin.getConfigManager().getDoublePointsChance();
            // Math.random() is in [0, 1), so a chance of 0.25 hits about one match in four, 1.0 or
            // more always hits, and 0 or less never does.
            doublePointsActive = Math.random() < chance;
        }
        
        // Reset player points for this game
        for (UUID uuid : players) {
            plugin.getStatsManager().resetCurrentGamePoints(uuid);
            
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                plugin.getScoreboardManager().createScoreboard(player, arena);
            }
        }
        
        // Start countdown
        startCountdown();
    }
    
    private void startCountdown() {
        // Runs every 20 ticks (once a second), starting on the next tick; gameTask is kept so both
        // this lambda and stop() can cancel it.
        gameTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Check if still have minimum players during countdown
            if (arena.getPlayerCount() < arena.getMinPlayers()) {
                gameTask.cancel();
                arena.setGameState(GameState.WAITING);
                broadcast("§c§lNot enough players! Game cancelled.");
                broadcast("§7Need at least §e" + arena.getMinPlayers() + " §7players to start.");
                
                // Remove scoreboards
                for (UUID uuid : new HashSet<>(players)) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        plugin.getScoreboardManager().removeScoreboard(player);
                    }
                }
                
                // The game is dropped from the manager directly; no round was started, so there is
                // nothing to score or reset.
                plugin.getGameManager().removeGame(arena);
                return;
            }
            
            // With a configured countdown of 30, this branch runs on the 31st tick: ticks 30 down
            // to 1 do the effects below, then the tick that sees 0 starts the match.
            if (countdown <= 0) {
                gameTask.cancel();
                arena.setGameState(GameState.IN_GAME);
                
                // Epic game start; the game counts as played from here
                for (UUID uuid : players) {
                    // Games played is counted here, so matches cancelled during the countdown do
                    // not count.
                    plugin.getStatsManager().incrementGamesPlayed(uuid);
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        sendTitle(player, "§6§lSELVODOR", "§eGame Started!", 10, 40, 10);
                    }
                }
                
                // Double points event announcement
                if (doublePointsActive) {
                    // Sent 40 ticks later, so the announcement follows the "Game Started!" title
                    // instead of replacing it at once.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        broadcast("§6§l✦ DOUBLE POINTS EVENT! ✦");
                        broadcast("§eAll points are doubled this game!");
                        for (UUID uuid : players) {
                            Player p = Bukkit.getPlayer(uuid);
                            if (p != null) {
                                sendTitle(p, "§6§l✦ DOUBLE POINTS ✦", "§eAll points x2 this game!", 10, 60, 10);
                                playSound(p, "LEVEL_UP", 1f, 1.5f);
                            }
                        }
                    }, 40L);
                }
                
                // Start first round
                startNextRound();
                return;
            }
            
            // Epic countdown effects
            if (countdown <= 10 && countdown > 5) {
                // A chime each second from 10 to 6; the last five seconds get titles instead.
                for (UUID uuid : players) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        playSound(player, "ORB_PICKUP", 0.7f, 1.0f);
                    }
                }
            }
            
            // Final countdown with titles for last 5 seconds
            if (countdown <= 5 && countdown > 0) {
                for (UUID uuid : players) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        String color = countdown <= 3 ? "§c" : "§6";
                        sendTitle(player, color + "§l" + countdown, "§eGet Ready!", 0, 25, 5);
                        // Pitch rises by 0.1 per second: 1.0 at 5 and 1.4 at 1; the number turns
                        // red from 3 down.
                        playSound(player, "ORB_PICKUP", 0.8f, 1.0f + (5 - countdown) * 0.1f);
                    }
                }
            }
            
            // Chat notification every 10 seconds, and every second for the last 10
            if (countdown <= 10 || countdown % 10 == 0) {
                // For a countdown of 30, chat lines appear at 30, 20 and then every second from 10
                // to 1; 0 is never announced because that tick returns earlier.
                broadcast(plugin.getMessageManager().getMessage("game.starting",
                    MessageManager.createReplacements("time", String.valueOf(countdown))));
            }
            
            // Decremented last, so the value shown on a tick is the one checked on the next tick.
            countdown--;
        }, 0L, 20L);
    }
    
    /**
     * Runs only when no round is in progress and the match is still running. It either ends the
     * match after the last round or picks a microgame, prepares the arena and schedules its start.
     */
    private void startNextRound() {
        // Prevent starting multiple rounds, or a round of a match already ended or stopped
        if (roundInProgress || !isRunning()) {
            return;
        }
        roundInProgress = true;
        // The flag is set before the counter is raised, so a second call arriving now returns
        // before touching currentRound.
        currentRound++;
        
        // Check if we've completed all rounds
        if (currentRound > maxRounds) {
            // Released before endGame, because no round follows. With maxRounds 0, the first call
            // sees round 1 > 0 and ends the match without playing.
            roundInProgress = false;
            endGame();
            return;
        }
        
        // Announced before selection, so the message always shows the new round number against
        // maxRounds.
        broadcast(plugin.getMessageManager().getMessage("game.round-starting",
            MessageManager.createReplacements("round", String.valueOf(currentRound), 
                "total", String.valueOf(maxRounds))));
        
        // Select microgame
        if (currentRound == maxRounds) {
            // Last round is the boss game
            currentMicrogame = microgames.get(microgames.size() - 1);
        } else {
            // Select random non-used microgame
            List<Microgame> availableGames = new ArrayList<>();
            // The boss at the last index is skipped, so with fourteen other games a match can play
            // up to fourteen distinct microgames before any repeats.
            for (int i = 0; i < microgames.size() - 1; i++) { // Exclude boss game
                Microgame game = microgames.get(i);
                if (!usedMicrogames.contains(game)) {
                    availableGames.add(game);
                }
            }
            
            // Empty only once every non-boss instance is in usedMicrogames; the pool is then
            // rebuilt, and all its non-boss games become candidates again.
            if (availableGames.isEmpty()) {
                // Reset used games if all have been played
                usedMicrogames.clear();
                // Made anew, so a repeated microgame plays from a clean state
                microgames.clear();
                initializeMicrogames();
                for (int i = 0; i < microgames.size() - 1; i++) {
                    availableGames.add(microgames.get(i));
                }
            }
            
            // Picks uniformly among the candidates and records the pick, so it is excluded until
            // the next refill.
            Random random = new Random();
            currentMicrogame = availableGames.get(random.nextInt(availableGames.size()));
            usedMicrogames.add(currentMicrogame);
        }
        
        // The microgame itself starts after the 3-2-1 countdown below
        String gameName = currentMicrogame.getName();
        
        // Clear any leftover islands first
        arena.clearAboveSurface();
        
        // Handle surface
        Material surfaceMaterial = currentMicrogame.getSurfaceMaterial();
        // These two names bypass applySurface; any other microgame with a null surface material
        // leaves the surface untouched without a message.
        if (gameName.equals("find_item")) {
            // Special handling for Find The Item game
            broadcast("§eIslands are spawning on the arena!");
        } else if (gameName.equals("slime_floor")) {
            // Only announce; no surface is applied here
            broadcast("§eSurface is turning into slime!");
        } else if (surfaceMaterial != null) {
            // Apply surface material
            arena.applySurface(surfaceMaterial);
            broadcast("§eArena surface changed!");
        }
        
        // Format game name for better readability
        String displayName = formatGameName(gameName);
        
        // Show what game is starting with title
        for (UUID uuid : alivePlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                sendTitle(player, "§e§l" + displayName, 
                    "§7Round §6" + currentRound + "§7/§6" + maxRounds, 10, 40, 10);
                playSound(player, "LEVEL_UP", 1.0f, 1.0f);
                // The sidebar shows the new microgame and round, and everyone's points so far
                plugin.getScoreboardManager().updateScoreboard(player, arena);
            }
        }
        
        // Timeline from here: 40 ticks after the round title, the number 3 shows at once, 2 after
        // 20 ticks, 1 after 40 ticks, and GO with the microgame start after 60 ticks.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Countdown - 3, 2, 1, GO!
            for (int i = 3; i >= 1; i--) {
                final int secondsLeft = i;
                // Each digit's delay is (3 - i) * 20 ticks, so 3 shows immediately and 1 shows 40
                // ticks after the countdown begins.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    for (UUID uuid : alivePlayers) {
                        Player player = Bukkit.getPlayer(uuid);
                        if (player != null) {
                            String color = secondsLeft <= 2 ? "§c" : "§6";
                            sendTitle(player, color + "§l" + secondsLeft, "", 0, 25, 5);
                            // Pitch climbs by 0.2 per step: 0.9 for 3, 1.1 for 2 and 1.3 for 1; 2
                            // and 1 are red, 3 gold.
                            playSound(player, "ORB_PICKUP", 0.8f, 0.9f + (3 - secondsLeft) * 0.2f);
                        }
                    }
                }, (3 - i) * 20L);
            }
            
            // After countdown, show GO and start game
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The GO title is sent even if the match has since stopped; only the microgame
                // start below is guarded.
                for (UUID uuid : alivePlayers) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        // Brief "GO!" flash
                        sendTitle(player, "§a§lGO!", "", 0, 20, 5);
                        playSound(player, "LEVEL_UP", 1.0f, 1.2f);
                    }
                }
                
                // Stops a microgame from starting if the match ended or was replaced during the
                // 100-tick lead-up.
                if (!isRunning()) {
                    return;
                }
                // Mark microgame as active
                microgameActive = true;
                
                // Start the microgame
                currentMicrogame.start();
            }, 60L); // 3 seconds after the countdown begins
            
        }, 40L); // 2 seconds after the round title
    }
    
    /**
     * Closes the active round: ends the microgame, pays its winners, resets the arena and, after
     * two 60-tick pauses, starts the next round. Calls that arrive when no microgame is active are
     * ignored, so a round is scored once.
     */
    public void endRound() {
        if (!roundInProgress || !microgameActive || !isRunning()) {
            return; // Round not in progress or already ended, ignore duplicate calls
        }
        
        // Mark microgame as inactive
        microgameActive = false;
        
        if (currentMicrogame != null) {
            currentMicrogame.end();
            
            // Reward winners based on round
            Set<UUID> winners = currentMicrogame.getWinners();
            // Points are added right away, so the scoreboard and the later endGame ranking see
            // them before the arena reset finishes.
            for (UUID uuid : winners) {
                // Uses the current round, so in the boss round (currentRound equal to maxRounds)
                // each winner gets the boss amount.
                int points = computeWinPoints();
                plugin.getStatsManager().addPoints(uuid, points);
                plugin.getStatsManager().incrementMicrogamesWon(uuid);
                
                // Update scoreboard
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    plugin.getScoreboardManager().updateScoreboard(player, arena);
                    
                    // Give CyberLevels experience if enabled
                    if (plugin.getCyberLevelsHook() != null && plugin.getCyberLevelsHook().isEnabled()) {
                        plugin.getCyberLevelsHook().giveMicrogameWinExperience(player);
                    }
                }
            }
        }
        
        // Reset arena to default state immediately
        restoreArenaToDefault(() -> {
            // Runs 60 ticks after resetArena invokes its completion, so players are moved only
            // into a restored arena.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Show round winner announcement
                Set<UUID> winners = currentMicrogame.getWinners();
                for (UUID uuid : winners) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null) {
                        // Recomputed here rather than stored; currentRound has not changed since
                        // scoring, so the figure matches what was added.
                        int points = computeWinPoints();
                        if (doublePointsActive) {
                            player.sendMessage("§a✔ You got " + points + " points! §6(Double Points!)");
                        } else {
                            player.sendMessage("§a✔ You got " + points + " point" + (points > 1 ? "s" : "") + "!");
                        }
                    }
                }
                
                // Teleport all alive players back to the game spawn
                for (UUID uuid : alivePlayers) {
                    // Only players still in alivePlayers return to the game spawn; nothing happens
                    // if the arena has no game spawn.
                    Player player = Bukkit.getPlayer(uuid);
                    if (player != null && arena.getGameSpawn() != null) {
                        player.teleport(arena.getGameSpawn());
                    }
                }
                
                // Another 60 ticks before the next round, so a round takes the reset time plus at
                // least 120 ticks between its end and the next round title.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // roundInProgress is cleared only here, so startNextRound's guard lets no other
                    // round start before this one is over.
                    roundInProgress = false; // Allow next round to start
                    startNextRound();
                }, 60L);
            }, 60L);
        });
    }
    
    /**
     * False once the match has ended or been stopped, so its still-scheduled round tasks do nothing.
     */
    private boolean isRunning() {
        // Both conditions matter: the state leaves IN_GAME at endGame or stop, and the manager
        // check also rejects tasks left over from a game object that is no longer registered for
        // this arena.
        return arena.getGameState() == GameState.IN_GAME && plugin.getGameManager().getGame(arena) == this;
    }
    
    /**
     * Wraps resetArena so a null callback is allowed; any callback runs whenever resetArena
     * invokes its completion runnable, not necessarily at once.
     */
    private void restoreArenaToDefault(Runnable callback) {
        plugin.debug("Restoring arena " + arena.getName() + " to default state...");
        arena.resetArena(() -> {
            if (callback != null) {
                callback.run();
            }
        });
    }
    
    /**
     * Boss round pays getBossGamePoints, other rounds getPointsPerWin, and double points scale
     * either by the configured multiplier.
     */
    private int computeWinPoints() {
        int basePoints = (currentRound == maxRounds) ? 
            plugin.getConfigManager().getBossGamePoints() : 
            plugin.getConfigManager().getPointsPerWin();
        
        if (doublePointsActive) {
            double multiplier = plugin.getConfigManager().getDoublePointsMultiplier();
            // Rounded and never below the base: base 3 with multiplier 2.0 gives 6, while a
            // multiplier of 0.5 would give round(1.5) = 2, so 3 is paid.
            return Math.max(basePoints, (int) Math.round(basePoints * multiplier));
        }
        
        return basePoints;
    }
    
    /**
     * Ranks players by match points, shows results and the podium, resets the arena and, after a
     * delay, removes everyone and stops the game in the manager. Setting ENDING first makes
     * isRunning false, so pending round tasks stop advancing.
     */
    private void endGame() {
        arena.setGameState(GameState.ENDING);
        // A microgame still running when the match ends early, as after a leave, is ended too.
        if (microgameActive) {
            microgameActive = false;
            // Ended here because endRound now refuses to run, as isRunning is false after the
            // state change.
            currentMicrogame.end();
        }
        
        // Find winner based on current game points
        List<Map.Entry<UUID, Integer>> sortedPlayers = new ArrayList<>();
        // Points are read for every match participant, online or not, so offline players still
        // appear in the ranking.
        for (UUID uuid : players) {
            int points = plugin.getStatsManager().getCurrentGamePoints(uuid);
            sortedPlayers.add(new AbstractMap.SimpleEntry<>(uuid, points));
        }
        
        // Descending by points; List.sort keeps equal entries in their insertion order, which
        // comes from HashSet iteration, so ties have no fixed order.
        sortedPlayers.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        
        // Empty when every player has left; then there is no winner and maxPoints is 0.
        UUID winnerId = sortedPlayers.isEmpty() ? null : sortedPlayers.get(0).getKey();
        int maxPoints = sortedPlayers.isEmpty() ? 0 : sortedPlayers.get(0).getValue();
        
        // Teleport players to the winner or loser location and show the result
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (UUID uuid : players) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null) continue;
                
                // A winner needs more than zero points; if the top score is 0, every player, the
                // top entry included, gets the loss title and loser teleport.
                if (uuid.equals(winnerId) && maxPoints > 0) {
                    // Winner teleport
                    if (arena.getWinnerTeleport() != null) {
                        player.teleport(arena.getWinnerTeleport());
                    }
                    player.sendTitle("§a§l✔ YOU WON!", "§eSelvodor Champion!", 10, 60, 20);
                    player.sendMessage("§a§l✔ YOU WON! §e+" + maxPoints + " points!");
                } else {
                    // Loser teleport
                    if (arena.getLoserTeleport() != null) {
                        player.teleport(arena.getLoserTeleport());
                    }
                    // Losers are shown their own match total; the winner's message uses maxPoints,
                    // which is the same value for them.
                    int playerPoints = plugin.getStatsManager().getCurrentGamePoints(uuid);
                    player.sendTitle("§c§l✖ YOU LOST", "§7Better luck next time!", 10, 60, 20);
                    player.sendMessage("§c§l✖ You lost! §e+" + playerPoints + " points");
                }
            }
        }, 40L); // 2 second delay
        
        // Show top players with styling
        broadcast("§6§l━━━━━━━━━━━━━━━━━━━━━");
        broadcast("§e§l      TOP PLAYERS");
        broadcast("§6§l━━━━━━━━━━━━━━━━━━━━━");
        
        // position only advances for online players, so offline entries among the first five are
        // skipped without leaving gaps in the numbering.
        int position = 1;
        for (int i = 0; i < Math.min(5, sortedPlayers.size()); i++) {
            UUID uuid = sortedPlayers.get(i).getKey();
            int points = sortedPlayers.get(i).getValue();
            Player player = Bukkit.getPlayer(uuid);
            
            if (player != null) {
                String medal = "";
                if (position == 1) medal = "§6🥇";
                else if (position == 2) medal = "§7🥈";
                else if (position == 3) medal = "§c🥉";
                else medal = "§f#" + position;
                
                broadcast(medal + " §e" + player.getName() + " §7- §a" + points + " points");
                position++;
            }
        }
        
        broadcast("§6§l━━━━━━━━━━━━━━━━━━━━━");
        
        // Track wins and give Cyber Levels experience
        if (winnerId != null && maxPoints > 0) {
            Player winner = Bukkit.getPlayer(winnerId);
            if (winner != null) {
                // The win is only recorded when the winner is still online at this moment.
                plugin.getStatsManager().incrementGamesWon(winnerId);
                
                // Launch victory fireworks
                launchVictoryFireworks(winner.getLocation());
                
                // Give CyberLevels experience if enabled
                if (plugin.getCyberLevelsHook() != null && plugin.getCyberLevelsHook().isEnabled()) {
                    plugin.getCyberLevelsHook().giveGameWinExperience(winner);
                }
            }
        }
        
        // Show podium if location is set, then reset arena
        if (arena.getPodiumLocation() != null && sortedPlayers.size() >= 1) {
            // Both branches reset the arena; the podium branch also teleports the top three first,
            // without waiting for the reset.
            showPodium(sortedPlayers);
            restoreArenaToDefault(null);
        } else {
            // No podium, just reset immediately
            restoreArenaToDefault(null);
        }
        
        // Remove all players and restart game after delay
        long delay = arena.getPodiumLocation() != null ? 600L : 100L; // 30 seconds if podium, 5 seconds otherwise
        // 600 ticks (30 seconds) with a podium location, else 100 ticks (5 seconds), before the
        // arena is emptied.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Iterates a copy because removePlayer removes from players. The state is ENDING here,
            // so removePlayer neither ends nor cancels the match again.
            for (UUID uuid : new HashSet<>(players)) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    removePlayer(player);
                }
                // Stats are saved for every participant, including those offline, who are not
                // passed to removePlayer.
                plugin.getStatsManager().savePlayerStats(uuid);
            }
            
            // Reset arena to waiting state for new players
            arena.setGameState(GameState.WAITING);
            // WAITING is set only after the removals and the list is cleared, so the arena is
            // empty before the manager stops the game.
            arena.getPlayers().clear();
            plugin.getGameManager().stopGame(arena);
        }, delay);
    }
    
    /**
     * Announces up to three places and moves each online player onto a spot offset from the podium
     * base; a cloned Location is used, so the base stays unchanged.
     */
    private void showPodium(List<Map.Entry<UUID, Integer>> sortedPlayers) {
        Location podiumBase = arena.getPodiumLocation();
        if (podiumBase == null) return;
        
        broadcast("§6§l========================================");
        broadcast("§e§l           FINAL STANDINGS");
        broadcast("§6§l========================================");
        
        // Places follow list index, so an offline player keeps their place unfilled rather than
        // the next player moving up.
        for (int i = 0; i < Math.min(3, sortedPlayers.size()); i++) {
            UUID uuid = sortedPlayers.get(i).getKey();
            int points = sortedPlayers.get(i).getValue();
            Player player = Bukkit.getPlayer(uuid);
            
            if (player != null) {
                // Offsets from the base: 1st is 2 blocks up, 2nd is 2 blocks toward negative x and
                // 1 up, 3rd is 2 toward positive x and 0.5 up. The sound pitch is 1.0, 1.2 and 1.4
                // for places one to three.
                Location podiumSpot = podiumBase.clone();
                
                if (i == 0) {
                    // 1st place - highest
                    podiumSpot.add(0, 2, 0);
                    broadcast("§6§l  🥇 1st Place: §e" + player.getName() + " §7- §6" + points + " points");
                    sendTitle(player, "§6§l🥇 1ST PLACE!", "§e" + points + " points", 20, 100, 20);
                } else if (i == 1) {
                    // 2nd place - medium
                    podiumSpot.add(-2, 1, 0);
                    broadcast("§7§l  🥈 2nd Place: §f" + player.getName() + " §7- §f" + points + " points");
                    sendTitle(player, "§7§l🥈 2ND PLACE!", "§f" + points + " points", 20, 100, 20);
                } else {
                    // 3rd place - lowest
                    podiumSpot.add(2, 0.5, 0);
                    broadcast("§c§l  🥉 3rd Place: §6" + player.getName() + " §7- §6" + points + " points");
                    sendTitle(player, "§c§l🥉 3RD PLACE!", "§6" + points + " points", 20, 100, 20);
                }
                
                // Teleport to podium spot
                player.teleport(podiumSpot);
                
                // Victory sound
                playSound(player, "LEVEL_UP", 1.0f, 1.0f + (i * 0.2f));
            }
        }
        
        broadcast("§6§l========================================");
        broadcast("");
        broadcast("§a§lWant to play again? §eType §6/selvodor join");
        broadcast("");
    }
    
    /**
     * Hard stop: cancels the countdown task, ends any microgame, resets the arena and removes
     * every online player without scoring.
     */
    public void stop() {
        // Cancelling an already finished countdown task is harmless, so stop() works in any phase.
        if (gameTask != null) {
            gameTask.cancel();
        }
        // Called whenever a microgame was ever picked, even if it is not running at the moment.
        if (currentMicrogame != null) {
            currentMicrogame.end();
        }
        
        // Reset arena to default state
        restoreArenaToDefault(null);
        
        // Set before the removals, so removePlayer neither scores the match nor cancels it again.
        arena.setGameState(GameState.WAITING);
        // Copy again, because removePlayer edits players during the loop.
        for (UUID uuid : new HashSet<>(players)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                removePlayer(player);
            }
        }
        
        // Offline participants are not passed to removePlayer, so clearing the arena list also
        // drops them.
        arena.getPlayers().clear();
    }
    
    /**
     * Detaches one player from the match and arena, resets their inventory, health, hunger, fire
     * and potion effects, and sends them to the lobby. It then checks whether the match must end
     * or be cancelled.
     */
    public void removePlayer(Player player) {
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        
        // Removed from players before the broadcast, so the leaver is not sent their own leave
        // message, and the count below already excludes them.
        players.remove(uuid);
        alivePlayers.remove(uuid);
        arena.removePlayer(uuid);
        plugin.getArenaManager().setPlayerArena(player, null);
        
        // Remove scoreboard
        plugin.getScoreboardManager().removeScoreboard(player);
        
        // Clear inventory and reset player state
        player.getInventory().clear();
        // Heals to the value getMaxHealth reports, so any raised maximum is filled completely.
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setFireTicks(0);
        
        // Remove all potion effects
        player.getActivePotionEffects().forEach(effect -> 
            player.removePotionEffect(effect.getType()));
        
        if (arena.getLobbySpawn() != null) {
            player.teleport(arena.getLobbySpawn());
        }
        
        player.sendMessage("§e✓ You left the game!");
        
        // Broadcast to remaining players
        int remaining = arena.getPlayerCount();
        // remaining is read after arena.removePlayer, so with 4 of 8 players and one leaving the
        // message shows 3/8.
        String leaveMsg = "§e" + playerName + " §7has left §7(§e" + remaining + "§7/§e" + arena.getMaxPlayers() + "§7)";
        broadcast(leaveMsg);
        
        // Update scoreboards for remaining players
        for (UUID otherUuid : players) {
            Player other = Bukkit.getPlayer(otherUuid);
            if (other != null) {
                plugin.getScoreboardManager().updateScoreboard(other, arena);
            }
        }
        
        // Check if game should end
        if (arena.getGameState() == GameState.IN_GAME && alivePlayers.size() < 2) {
            // During play, fewer than two alive players ends the match with scoring, such as one
            // left after a second player quits.
            endGame();
        } else if (arena.getGameState() == GameState.STARTING && arena.getPlayerCount() < arena.getMinPlayers()) {
            broadcast("§c§lGame cancelled! Not enough players.");
            // During the countdown the match is cancelled through the manager; the countdown task
            // also checks this, as a second guard.
            plugin.getGameManager().stopGame(arena);
        }
    }
    
    /**
     * Sends to online match participants only, each line preceded by the message manager's prefix.
     */
    public void broadcast(String message) {
        for (UUID uuid : players) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(plugin.getMessageManager().getPrefix() + message);
            }
        }
    }
    
    public Arena getArena() {
        return arena;
    }
    
    /**
     * Returns the live set, not a copy; callers that remove entries change who the game broadcasts
     * to and scores.
     */
    public Set<UUID> getPlayers() {
        return players;
    }
    
    /**
     * Live set, as with getPlayers; removing an entry here affects round titles, teleports and the
     * early-end check.
     */
    public Set<UUID> getAlivePlayers() {
        return alivePlayers;
    }
    
    public int getCurrentRound() {
        return currentRound;
    }
    
    public int getMaxRounds() {
        return maxRounds;
    }
    
    public Microgame getCurrentMicrogame() {
        return currentMicrogame;
    }
    
    public boolean isMicrogameActive() {
        return microgameActive;
    }
    
    /**
     * Known names map to fixed display names; any other name is title-cased word by word on
     * underscores.
     */
    private String formatGameName(String name) {
        switch (name) {
            case "stand_on_color":
                return "Stand On Color";
            case "break_blocks":
                return "Break Blocks";
            case "collect_items":
                return "Collect Items";
            case "jump_challenge":
                return "Jump Challenge";
            case "hit_target":
                return "Hit Target";
            case "dodge_anvils":
                return "Dodge Anvils";
            case "find_item":
                return "Find The Item";
            case "slime_floor":
                return "Slime Floor";
            case "king_of_the_hill":
                return "King Of The Hill";
            default:
                // Fallback: capitalize each word
                String[] words = name.split("_");
                // Example: "tnt_bow" becomes "Tnt Bow"; rest letters are lower-cased, so
                // "PVP_madness" becomes "Pvp Madness".
                StringBuilder result = new StringBuilder();
                for (String word : words) {
                    // Skips empty pieces, so doubled or trailing underscores add no extra spaces;
                    // an empty name gives "".
                    if (word.length() > 0) {
                        result.append(Character.toUpperCase(word.charAt(0)))
                              .append(word.substring(1).toLowerCase())
                              .append(" ");
                    }
                }
                // The trim removes the space appended after the last word.
                return result.toString().trim();
        }
    }
    
    /**
     * Schedules twenty fireworks around the location given at the call, not around the player's
     * later position.
     */
    private void launchVictoryFireworks(Location location) {
        final int maxFireworks = 20;
        
        for (int i = 0; i < maxFireworks; i++) {
            // One every 5 ticks, so the twenty launches span 95 ticks (about five seconds).
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    // Spawn firework at random location near winner
                    Firework firework = location.getWorld().spawn(
                        location.clone().add(
                            (Math.random() - 0.5) * 15,
                            0,
                            (Math.random() - 0.5) * 15
                        ),
                        Firework.class
                    );
                    
                    FireworkMeta meta = firework.getFireworkMeta();
                    
                    // Random colors
                    Color[] colors = {Color.RED, Color.YELLOW, Color.LIME, Color.AQUA, 
                                     Color.BLUE, Color.FUCHSIA, Color.ORANGE, Color.WHITE};
                    // Two independent picks, so the main and fade colours may be the same.
                    Color color1 = colors[(int)(Math.random() * colors.length)];
                    Color color2 = colors[(int)(Math.random() * colors.length)];
                    
                    // Random effect type
                    FireworkEffect.Type[] types = FireworkEffect.Type.values();
                    FireworkEffect.Type type = types[(int)(Math.random() * types.length)];
                    
                    FireworkEffect effect = FireworkEffect.builder()
                        .with(type)
                        .withColor(color1)
                        .withFade(color2)
                        .trail(Math.random() > 0.5)
                        .flicker(Math.random() > 0.5)
                        .build();
                    
                    meta.addEffect(effect);
                    // Power is 1 or 2, since the random part is 0 or 1 after truncation.
                    meta.setPower(1 + (int)(Math.random() * 2));
                    
                    // Each firework has its own try, so a failure spawning one does not stop the
                    // later scheduled ones.
                    firework.setFireworkMeta(meta);
                } catch (Exception ignored) {
                    // Firework errors are ignored
                }
            }, i * 5L); // Every 5 ticks (quarter second)
        }
    }
    
    // Compatibility helper methods for cross-version support
    private void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // All titles go through Compat.title, so the fade and stay times are passed in ticks to
        // one place.
        Compat.title(player, title, subtitle, fadeIn, stay, fadeOut);
    }
    
    /**
     * Sounds are named by string, such as "LEVEL_UP" or "ORB_PICKUP", and resolved by
     * Compat.sound.
     */
    private void playSound(Player player, String soundName, float volume, float pitch) {
        Compat.sound(player, soundName, volume, pitch);
    }
}

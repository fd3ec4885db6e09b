/*
 * Plays whole matches on the host's tick clock and checks what players see and what is stored.
 * Before each scenario it writes a short config and restarts the plugin so the countdown, round
 * count and durations take effect. Ticks are then advanced in batches until the end text appears.
 * The first test follows a 17-round match with a certain double-points event to its podium,
 * fireworks, restored floor and SQLite stats. The second test covers a countdown cancelled by a
 * leave, a forcestop mid-round and a boss game where nobody scores.
 */
package com.selvodor.plugin.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.arena.Arena;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MatchTest extends PluginTest {

    private static final String[] NAMES = {"A", "B", "C"};

    /** Three idle players play a whole match of 17 short rounds: every round, repeated microgames too, times out to a result. */
    @Test
    void wholeMatchPlaysToTheEnd() throws Exception {
        // A chance of 1.0 makes the double-points event certain so doubled points can be asserted,
        // and durations of 1 and 2 seconds keep the run short.
        Files.writeString(new File(dir, "plugins/Selvodor/config.yml").toPath(), "update-checker:\n  enabled: false\n"
                + "settings:\n  countdown: 2\n  rounds: 17\n  microgame-duration: 1\n  boss-game-duration: 2\n"
                + "double-points-event:\n  chance: 1.0\n");
        restart();
        Arena arena = readyArena("a1");
        arena.setPodiumLocation(new Location(Bukkit.getWorld("world"), 50, 64, 50));
        match(arena, NAMES);
        // The first batch of ticks must carry the 2-second countdown far enough that round 1's
        // counter is already on C's sidebar.
        String out = run("tick 60");
        assertTrue(out.contains("[A] [Selvodor] Game starting in 2 seconds!"), out);
        assertTrue(String.join("|", player("C").getScoreboard().getEntries()).contains("(1/17)"));
        // Advances 20 ticks at a time until the standings appear; the 20000-tick cap makes a stuck
        // match fail the assertions instead of looping forever.
        while (!out.contains("TOP PLAYERS") && Bukkit.getServer().getCurrentTick() < 20000) {
            out += run("tick 20");
        }
        // The first extra batch runs before the firework check, the second before the checks on
        // the floor, the arena state and player positions.
        out += run("tick 100");
        assertTrue(run("entities").contains("FIREWORK"));
        out += run("tick 600");

        // Rounds: title, 3-2-1-GO, fourteen different microgames, two of them again, then the boss game
        List<String> rounds = new ArrayList<>();
        // Each round title carries its number, and checking it against the list size proves rounds
        // arrive as 1 to 17 in order with none skipped.
        Matcher m = Pattern.compile("\\[A\\] title: (.+) \\| Round (\\d+)/17").matcher(out);
        while (m.find()) {
            rounds.add(m.group(1));
            assertEquals(rounds.size(), Integer.parseInt(m.group(2)));
        }
        assertEquals(17, rounds.size(), out);
        // The first 14 titles are all different, and index 16, the seventeenth round, is the boss
        // game.
        assertEquals(14, new HashSet<>(rounds.subList(0, 14)).size(), rounds.toString());
        assertEquals("King Of The Hill", rounds.get(16));
        for (String step : new String[] {"3", "2", "1", "GO!"}) {
            // Countdown titles have an empty subtitle, hence the bar followed directly by a
            // newline.
            assertTrue(out.contains("[B] title: " + step + " | \n"), step);
        }
        // Double points: boss points 3 doubled
        assertTrue(out.contains("[B] [Selvodor] ✦ DOUBLE POINTS EVENT! ✦"));
        assertTrue(out.contains("[C] ✔ You got 6 points! (Double Points!)"), out);

        // End: one winner, two losers, top list, podium, fireworks
        assertEquals(1, count(out, "title: ✔ YOU WON! | Selvodor Champion!"));
        assertEquals(2, count(out, "title: ✖ YOU LOST | Better luck next time!"));
        assertTrue(out.contains("[A] [Selvodor]       TOP PLAYERS"));
        assertTrue(out.contains("[A] [Selvodor]            FINAL STANDINGS"));
        // The podium was set at 50 64 50, and exactly one player is placed there, two blocks
        // higher.
        assertEquals(1, count(out, "teleported to 50.0 66.0 50.0"));

        // Arena restored, WAITING, game gone; players at the lobby spawn, out of the arena
        for (int x = 0; x <= 20; x++) {
            for (int z = 0; z <= 20; z++) {
                assertEquals(Material.STONE, Bukkit.getWorld("world").getBlockAt(x, 63, z).getType());
            }
        }
        assertEquals(GameState.WAITING, arena.getGameState());
        assertNull(plugin().getGameManager().getGame(arena));
        assertTrue(arena.getPlayers().isEmpty());
        for (String name : NAMES) {
            Location at = player(name).getLocation();
            // 10 64 30 is where the leave tests also send players, the lobby spawn of readyArena's
            // arena.
            assertEquals("10 64 30", at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
            assertNull(plugin().getArenaManager().getPlayerArena(player(name)));
        }

        // Stats saved: the points of the top list, one game played each, one won
        int won = 0;
        // Stats are read straight from the plugin's SQLite file. Each player's stored total must
        // match the points printed beside their name, and the wins summed over the three players
        // must be exactly one.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/Selvodor/database.db"))) {
            for (String name : NAMES) {
                ResultSet rs = db.createStatement().executeQuery(
                        "SELECT games_played, games_won, total_points FROM selvodor_players WHERE name = '" + name + "'");
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                won += rs.getInt(2);
                assertTrue(out.contains(" " + name + " - " + rs.getInt(3) + " points"), name);
            }
        }
        assertEquals(1, won);
    }

    /**
     * A leave below the minimum cancels the countdown and counts no game; a forcestop ends a running match without
     * a result; a match in which nobody scored credits no win.
     */
    @Test
    void countdownCancelForcestopAndScorelessMatch() throws Exception {
        Files.writeString(new File(dir, "plugins/Selvodor/config.yml").toPath(), "update-checker:\n  enabled: false\n"
                + "settings:\n  rounds: 1\n");
        restart();
        Arena arena = readyArena("a1");
        match(arena, NAMES);
        // C leaves one second into the countdown. A is then back at z 30 with no game played and
        // no achievements.
        String out = run("tick 20", "C: /selvodor leave");
        assertTrue(out.contains("[A] [Selvodor] Game cancelled! Not enough players."), out);
        assertEquals(GameState.WAITING, arena.getGameState());
        assertNull(plugin().getGameManager().getGame(arena));
        assertNull(plugin().getArenaManager().getPlayerArena(player("A")));
        assertEquals(30, player("A").getLocation().getBlockZ());
        assertEquals(0, plugin().getStatsManager().getPlayerStats(player("A").getUniqueId()).getGamesPlayed());
        assertTrue(plugin().getAchievementManager().getAchievements(player("A").getUniqueId()).isEmpty());

        // The arena starts again; stopped mid-round, the match gives no win and plays no further round
        Game game = match(arena, NAMES);
        assertNotNull(game);
        while (!game.isMicrogameActive()) {
            run("tick 10");
        }
        // The 3000 ticks after the forcestop show no later round starts: the round stays at 1 and
        // no result or points line appears, yet each player's game is still counted as played.
        out = run("/selvodor forcestop a1", "tick 3000");
        assertEquals(1, game.getCurrentRound());
        assertTrue(!out.contains("YOU WON") && !out.contains("You got"), out);
        assertEquals(GameState.WAITING, arena.getGameState());
        for (String name : NAMES) {
            assertEquals(0, plugin().getStatsManager().getPlayerStats(player(name).getUniqueId()).getGamesWon());
            assertEquals(1, plugin().getStatsManager().getPlayerStats(player(name).getUniqueId()).getGamesPlayed());
            assertEquals(30, player(name).getLocation().getBlockZ());
        }

        // Both fall off in the boss game: 0 points each, nobody is credited a win
        game = match(arena, "A", "B");
        while (!game.isMicrogameActive()) {
            run("tick 10");
        }
        out = run("tp A 10 40 10", "tp B 10 40 10", "tick 400");
        assertTrue(out.contains("TOP PLAYERS") && !out.contains("YOU WON"), out);
        // A match with no winner launches no fireworks.
        assertFalse(run("entities").contains("FIREWORK"));
        for (String name : new String[] {"A", "B"}) {
            assertEquals(0, plugin().getStatsManager().getPlayerStats(player(name).getUniqueId()).getGamesWon());
        }
    }

    private static int count(String text, String part) {
        // Counts occurrences of the literal part: split with limit -1 keeps trailing empty pieces,
        // so n matches give n+1 pieces, e.g. "abab" split on "ab" gives three pieces and a count
        // of 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}

package com.selvodor.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DatabaseTest extends PluginTest {

    @Test
    void statsAndAchievementsSurviveARestart() {
        run("join Steve");
        UUID steve = player("Steve").getUniqueId();
        // As a match credits its winner: a game played, a microgame won with its points, the game won.
        StatsManager stats = plugin().getStatsManager();
        stats.incrementGamesPlayed(steve);
        stats.addPoints(steve, 5);
        stats.incrementMicrogamesWon(steve);
        stats.incrementGamesWon(steve);
        // The Victory achievement is announced at once when the game is won.
        assertTrue(host.server().getPrinted().contains("[Steve] title: ACHIEVEMENT UNLOCKED! | Victory!"));

        restart();
        String out = run("join Steve", "Steve: /selvodor stats", "click Steve 40");
        // Win rate is 1 won of 1 played = 100.0%; the 5 points come back from storage after the
        // restart.
        assertTrue(out.contains("» Games Played: 1 | » Games Won: 1 | » Win Rate: 100.0% |  | ⚡ Total Points: 5"), out);
        assertTrue(out.contains("Rounds Won: |   1 |"), out);
        assertTrue(out.contains("Unlocked: |   3/21"), out);
        assertTrue(out.contains("LIME_DYE x1 \"✓ Victory!\""), out);
        // Loaded at join, achievements already held are not awarded again.
        plugin().getStatsManager().incrementGamesWon(steve);
        assertFalse(String.join("\n", host.server().getPrinted()).contains("ACHIEVEMENT UNLOCKED"));
    }
}

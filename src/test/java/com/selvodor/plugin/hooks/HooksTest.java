package com.selvodor.plugin.hooks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.managers.StatsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HooksTest extends PluginTest {

    /**
     * Reads a saved file from the plug-in's data folder, such as config.yml or arenas.yml, so a
     * test can check what was written.
     */
    private String file(String name) throws IOException {
        return Files.readString(new File(dir, "plugins/Selvodor/" + name).toPath());
    }

    /**
     * All lines printed so far, used for start-up messages that no run line returns.
     */
    private String startLog() {
        return String.join("\n", host.server().getPrinted());
    }

    @Test
    void leaderboardHologramsShowTheTopPlayersAndComeBackAfterARestart() throws IOException {
        run("join Steve", "op Steve", "join Alex");
        // The wins hologram is placed where Steve stood before the teleport and points at 5 64 5.
        // Kills is refused as a type, so list names only the two that were made.
        String out = run("Steve: /selvodor leaderboard create wins", "tp Steve 5 64 5", "Steve: /leaderboard create points",
                "Steve: /leaderboard create kills", "Steve: /leaderboard list");
        assertTrue(out.contains("Hologram selvodor_leaderboard_wins made at world 0.5 64.0 0.5"), out);
        assertTrue(out.contains("Hologram selvodor_leaderboard_points made at world 5.0 64.0 5.0"), out);
        assertTrue(out.contains("[Steve] [Selvodor] Invalid type!"), out);
        assertTrue(out.contains("[Steve]   wins\n[Steve]   points"), out);
        // Alex wins a game as Game.endGame credits its winner; the timer refreshes the lines.
        plugin().getStatsManager().incrementGamesWon(player("Alex").getUniqueId());
        assertTrue(run("tick 1200").contains("selvodor_leaderboard_wins at world 0.5 64.0 0.5 line 3: 🥇 Alex - 1"));

        restart();
        // The restart rebuilds both holograms from config at the same spots, with the win already
        // listed.
        assertTrue(startLog().contains("Hologram selvodor_leaderboard_wins made at world 0.5 64.0 0.5\n"
                + "[DecentHolograms]   0: ⬛ SELVODOR LEADERBOARD ⬛\n[DecentHolograms]   1: Top Players by Wins\n"
                + "[DecentHolograms]   2: \n[DecentHolograms]   3: 🥇 Alex - 1"), startLog());
        assertTrue(startLog().contains("Hologram selvodor_leaderboard_points made at world 5.0 64.0 5.0"));
        // The second delete finds nothing, and the wins entry is removed from config.yml.
        out = run("/leaderboard delete wins", "/leaderboard delete wins", "/leaderboard list");
        assertTrue(out.contains("Hologram selvodor_leaderboard_wins deleted"), out);
        assertTrue(out.contains("Leaderboard hologram deleted! Type: wins\n"), out);
        assertTrue(out.contains("Hologram not found!\n[Console] Leaderboard Holograms:\n[Console]   points"), out);
        assertFalse(file("config.yml").contains("wins:"));

        restart("DecentHolograms");
        out = run("join Steve", "op Steve", "Steve: /leaderboard create wins");
        assertTrue(out.contains("Failed to create hologram! Make sure DecentHolograms is installed."), out);
    }

    @Test
    void placeholdersGiveThePlayersNumbersAndArena() {
        Arena arena = readyArena("a1");
        match(arena, "Steve", "Alex");
        run("tick 620");
        UUID steve = player("Steve").getUniqueId();
        StatsManager stats = plugin().getStatsManager();
        stats.addPoints(steve, 4);
        stats.incrementMicrogamesWon(steve);
        stats.incrementGamesWon(steve);
        String out = run("/papi parse Steve %selvodor_wins% %selvodor_points% %selvodor_total_points% %selvodor_games_played% "
                + "%selvodor_microgames_won% %selvodor_winrate% %selvodor_arena% %selvodor_arena_state% %selvodor_arena_players% "
                + "%selvodor_arena_max_players% %selvodor_x%", "/papi parse Admin %selvodor_arena% %selvodor_arena_players%");
        // Steve has 1 win, 4 points and 4 in total, 1 game played and 1 microgame won. One win in
        // one game gives 100.0%, and arena a1 is IN_GAME with 2 of 16 players. The unknown
        // placeholder stays as typed, and Admin, in no arena, gets None and 0.
        assertTrue(out.contains("[Console] 1 4 4 1 1 100.0% a1 IN_GAME 2 16 %selvodor_x%\n[Console] None 0"), out);
    }

    @Test
    void winnersGetTheCyberLevelsXpSetInTheConfig() throws IOException {
        // One round, with win rewards of 7 XP per microgame and 55 per game.
        Files.writeString(new File(dir, "plugins/Selvodor/config.yml").toPath(), "update-checker:\n  enabled: false\n"
                + "settings:\n  rounds: 1\n  countdown: 1\ncyberlevels:\n  game-win-xp: 55\n  microgame-win-xp: 7\n");
        restart();
        match(readyArena("a1"), "Steve");
        String out = run("tick 3000");
        // The microgame win gives 7 XP, and the game win then adds 55 for a total of 62.
        assertTrue(out.contains("[CyberLevels] Steve now has 7 XP\n"), out);
        assertTrue(out.contains("[CyberLevels] Steve now has 62 XP"), out);
    }

    @Test
    void wandSetsTheRegionFromTheWorldEditSelection() throws IOException {
        run("join Steve", "op Steve", "Steve: /selvodor create a1");
        String none = "Please make a WorldEdit selection first";
        assertTrue(run("Steve: /selvodor setup a1 wand").contains(none));
        // With no corner set, and then with only pos1, the wand still asks for a selection.
        assertTrue(run("Steve: //pos1", "Steve: /selvodor setup a1 wand").contains(none));
        // Corners at x and z 0 and 20 give 21x21 counting both ends, above the 15x15 minimum. Both
        // corners are saved at y 63, below the y 64 Steve stood at for pos2.
        String out = run("tp Steve 20 64 20", "Steve: //pos2", "Steve: /selvodor setup a1 wand", "Steve: /selvodor setup a1");
        assertTrue(out.contains("Arena region successfully set from WorldEdit selection!"), out);
        assertTrue(out.contains("\"Arena Region\" | Size: 21x21 (min 15x15) | The playable area. Right-click two opposite corners. "
                + "| Both corners must be at least the required size apart. | ✓ Done"), out);
        assertTrue(file("arenas.yml").contains("pos1: world,0.0,63.0,0.0,0.0,0.0\n      pos2: world,20.0,63.0,20.0,0.0,0.0"));

        restart("WorldEdit");
        // With WorldEdit left out, the start log names each missing integration.
        for (String absent : new String[] {"WorldEdit", "WorldGuard", "HeadDatabase", "zHead"}) {
            assertTrue(startLog().contains("[Selvodor] " + absent + " not found, integration disabled."), absent);
        }
        assertTrue(run("join Steve", "op Steve", "Steve: /selvodor setup a1 wand").contains("WorldEdit is not installed or enabled!"));
    }
}

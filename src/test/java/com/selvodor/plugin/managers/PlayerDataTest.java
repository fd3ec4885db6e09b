/*
 * Checks what survives a restart: the player record made at join, stats and achievements, and
 * arenas with their region and spawn points.
 */
package com.selvodor.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.arena.Arena;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PlayerDataTest extends PluginTest {

    /**
     * Asserts that each expected line is in the output, and shows the whole output when one is
     * missing.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + "\n--- in ---\n" + out);
    }

    @Test
    void joinRecordAchievementsAndStatsSurviveRestart() {
        run("join Zed");
        assertTrue(plugin().getDatabaseManager().getAllPlayerUUIDs().contains(player("Zed").getUniqueId()));
        Arena a = readyArena("a1");
        match(a, "P1", "P2");
        // tick 620 starts the match, and each player's first game unlocks First Timer.
        String out = run("tick 620");
        has(out, "[P1] title: ACHIEVEMENT UNLOCKED! | First Timer", "[P2]     ★ ACHIEVEMENT UNLOCKED! ★",
                "[P2]        First Timer\n[P2]        Play your first game");
        restart();
        out = run("join P1", "P1: /selvodor stats", "click P1 40");
        has(out, "» Games Played: 1", "Unlocked: |   1/21", "10: LIME_DYE x1 \"✓ First Timer\"");
        // A second match after the restart does not award First Timer again, but it does count
        // P2's second game.
        out = run("join P2", "P1: /selvodor join a1", "P2: /selvodor join a1", "tick 620");
        assertFalse(out.contains("First Timer"), out);
        assertEquals(2, plugin().getStatsManager().getPlayerStats(player("P2").getUniqueId()).getGamesPlayed());
    }

    @Test
    void arenasSurviveRestartWithRegionEitherCornerFirst() throws Exception {
        readyArena("a1");
        // b1's region is clicked at 20 63 20 and then at 4 63 0, the larger corner first, giving
        // 17 by 21 blocks counting both ends.
        run("Admin: /selvodor create b1", "Admin: /selvodor setup b1", "click Admin 10", "interact Admin 20 63 20",
                "interact Admin 4 63 0", "tick 5", "click Admin 11", "click Admin 12", "click Admin 13", "click Admin 14",
                "click Admin 15", "click Admin 50");
        // With the minimum raised to 18, enabling b1 fails because 17 is below 18, while a1 still
        // loads and Bob is sent to its spawn.
        Files.writeString(new File(dir, "plugins/Selvodor/config.yml").toPath(), "setup:\n  min-region-size: 18\n");
        restart();
        String out = run("/selvodor list", "join Bob", "Bob: /selvodor join a1", "/selvodor enable b1", "/selvodor disable a1",
                "/selvodor enable a1");
        has(out, "[Console] a1 - Enabled (WAITING) [0/16]", "[Console] b1 - Disabled (WAITING) [0/16]",
                "[Bob] teleported to 10.0 64.0 10.0", "[Console] [Selvodor] ✗ Arena region is too small: 17x21 (need at least 18x18).",
                "[Console] [Selvodor] Arena a1 has been enabled!");
        Arena a = plugin().getArenaManager().getArena("a1");
        assertEquals(30.0, a.getLobbySpawn().getZ());
        assertEquals(40.0, a.getLoserTeleport().getX());
        assertEquals(20, a.getGameRegion().getMaxX());
    }
}

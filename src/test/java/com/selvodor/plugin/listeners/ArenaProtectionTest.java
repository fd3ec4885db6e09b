/*
 * Checks when the plug-in cancels block breaks, block placements and damage. It covers players
 * waiting in an arena, players outside any arena, build mode, and a match by running microgame and
 * between rounds. Results are read back from world blocks and player health.
 */
package com.selvodor.plugin.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;
import com.selvodor.plugin.game.microgames.BreakBlocksGame;
import com.selvodor.plugin.game.microgames.BuildSnowgolemGame;
import com.selvodor.plugin.game.microgames.KingOfTheHillGame;
import com.selvodor.plugin.game.microgames.PvPMadnessGame;
import com.selvodor.plugin.game.microgames.TriviaGame;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class ArenaProtectionTest extends PluginTest {

    private Material at(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    /** Takes the damage line and returns how much health it cost the player. */
    private double hurt(String name, String line) {
        double before = player(name).getHealth();
        run(line);
        // Zero means the damage event was cancelled, and a smaller number than was dealt means the
        // plug-in lowered it.
        return before - player(name).getHealth();
    }

    /** Waiting in an arena nothing is broken, placed or hurt; outside an arena or in build mode it is. */
    @Test
    void outsideAMatchAndExemptions() {
        readyArena("a1");
        // A waits in a1, so the break, the placement and the fall damage are all stopped. The
        // glass at 30 63 10 is kept too, with a message to A.
        run("join A", "A: /selvodor join a1", "break A 5 63 5", "place A 5 64 5 STONE", "setblock 30 63 10 GLASS");
        assertEquals(Material.STONE, at(5, 63, 5));
        assertEquals(Material.AIR, at(5, 64, 5));
        assertEquals(0, hurt("A", "damage A FALL 5"));
        assertTrue(run("break A 30 63 10").contains("[A] ✖ Can't break this glass!"));
        assertEquals(Material.GLASS, at(30, 63, 10));

        // Admin is in no arena, so the break and the 5 fall damage both go through.
        run("break Admin 20 63 20");
        assertEquals(Material.AIR, at(20, 63, 20));
        assertEquals(5, hurt("Admin", "damage Admin FALL 5"));

        run("op A", "A: /selvodor buildmode", "break A 5 63 5", "place A 6 64 6 STONE");
        assertEquals(Material.AIR, at(5, 63, 5));
        assertEquals(Material.STONE, at(6, 64, 6));
    }

    /** In a match: by microgame, and during the pause between rounds. */
    @Test
    void duringAMatchByMicrogame() throws Exception {
        Arena arena = readyArena("a1");
        Game game = match(arena, "A", "B");
        play(game, new TriviaGame(plugin(), game, arena));
        // During trivia nothing is broken or placed, and neither attack nor fall damage hurts, but
        // void damage still does. The same holds after the round ends.
        run("setblock 15 70 15 STONE", "break A 15 70 15", "place A 15 71 15 STONE");
        assertEquals(Material.STONE, at(15, 70, 15));
        assertEquals(Material.AIR, at(15, 71, 15));
        assertEquals(0, hurt("B", "attack A B 5"));
        assertEquals(0, hurt("B", "damage B FALL 5"));
        assertEquals(5, hurt("B", "damage B VOID 5"));

        game.endRound();
        assertEquals(0, hurt("B", "damage B FALL 5"));
        assertEquals(5, hurt("B", "damage B VOID 5"));

        play(game, new BreakBlocksGame(plugin(), game, arena));
        run("break A 15 70 15");
        assertEquals(Material.AIR, at(15, 70, 15));
        play(game, new BuildSnowgolemGame(plugin(), game, arena));
        run("place A 15 71 15 SNOW_BLOCK");
        assertEquals(Material.SNOW_BLOCK, at(15, 71, 15));

        play(game, new KingOfTheHillGame(plugin(), game, arena));
        // King of the Hill lets attacks through but cuts 5 damage to 1 and stops fall damage,
        // while PvP Madness lets fall damage through.
        assertEquals(1, hurt("B", "attack A B 5"));
        assertEquals(0, hurt("B", "damage B FALL 5"));
        play(game, new PvPMadnessGame(plugin(), game, arena));
        assertEquals(3, hurt("B", "damage B FALL 3"));
    }
}

/*
 * Plays the remaining microgames and the boss game with three players. start builds a match in a
 * ready arena and takes a constructor reference through Make, so each test names its microgame as
 * Class::new. play from the base test then runs the microgame. Each test scripts sneaks, chat
 * answers, placements, shots, attacks and moves, checks the messages and asserts that exactly one
 * player wins.
 */
package com.selvodor.plugin.game.microgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.SelvodorPlugin;
import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.junit.jupiter.api.Test;

/** Sneaking, trivia, build_snowgolem, tnt_bow, pvp_madness, build_up and king_of_the_hill, each played by A, B and C. */
class MicrogamesBTest extends PluginTest {

    /**
     * Matches the three-argument constructors of the microgames, so references like
     * SneakingGame::new fit it.
     */
    private interface Make<M extends Microgame> {
        M of(SelvodorPlugin plugin, Game game, Arena arena);
    }

    /**
     * The match must exist before the constructor runs, because the microgame is built from the
     * game and its arena.
     */
    private <M extends Microgame> M start(Make<M> make) throws ReflectiveOperationException {
        Game game = match(readyArena("a"), "A", "B", "C");
        return play(game, make.of(plugin(), game, game.getArena()));
    }

    private Set<UUID> only(String name) {
        return Set.of(player(name).getUniqueId());
    }

    private Material block(int x, int y, int z) {
        return player("A").getWorld().getBlockAt(x, y, z).getType();
    }

    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), line);
        }
    }

    @Test
    void sneakingCatchesWhoStandsUp() throws Exception {
        SneakingGame game = start(SneakingGame::new);
        // A and B sneak and C never does, so C is caught. B stands up after 80 ticks and is caught
        // too, and A keeps sneaking to the end as the only winner.
        String out = run("sneak A on", "sneak B on", "tick 80", "sneak B off", "tick 20", "tick 300");
        has(out, "[C] ✖ The guard heard you!", "[B] ✖ The guard heard you!", "[B] title: ✖ FAILED");
        assertEquals(only("A"), game.getWinners());
        // Its darkness listener goes with the round
        assertTrue(EntityPotionEffectEvent.getHandlerList().getHandlers().isEmpty());
    }

    @Test
    void triviaRightAnswerWins() throws Exception {
        TriviaGame game = start(TriviaGame::new);
        // B's answer is rejected. A tries a series of answers, and once A guesses right, B and C
        // fail the round.
        String out = run("B: 13", "A: 12", "A: 1939", "A: Paris", "A: Obsidian", "A: the end", "A: 24", "A: Pickaxe",
                "A: Creeper", "tick 400");
        has(out, "[B] Wrong answer!", "A guessed the answer!", "[B] title: ✖ FAILED", "[C] title: ✖ FAILED");
        assertEquals(only("A"), game.getWinners());
    }

    @Test
    void snowGolemBuiltNearAPlayerWins() throws Exception {
        BuildSnowgolemGame game = start(BuildSnowgolemGame::new);
        // The engine turns the three placed blocks into a golem; B stands closer to it than its builder A.
        String out = run("move A 15 64 10", "move B 12 64 11", "place A 12 64 10 SNOW_BLOCK", "place A 12 65 10 SNOW_BLOCK",
                "place A 12 66 10 CARVED_PUMPKIN", "fill 12 64 10 12 66 10 AIR", "spawn SNOWMAN 12 64 10", "tick 400");
        has(out, "[A] ✔ You built a Snow Golem!", "[B] title: ✖ FAILED");
        assertEquals(only("A"), game.getWinners());
    }

    @Test
    void tntBowLastStandingWins() throws Exception {
        TntBowGame game = start(TntBowGame::new);
        // A's arrow at 3 63 3 removes that floor block, as the next assertion checks.
        run("move B 17 64 17", "move C 3 64 17", "shoot A 3 63 3");
        assertEquals(Material.AIR, block(3, 63, 3));
        // A shoots B directly and C drops to y 50 below the floor. B's death shows only as a round
        // loss, with no server death message.
        String out = run("shoot A B", "move C 3 50 17", "tick 41");
        has(out, "[B] ✖ You died!", "[C] ✖ You fell into the void!", "[A] title: ✔ COMPLETED");
        assertFalse(out.contains("[B] died"));
        assertEquals(only("A"), game.getWinners());
        assertTrue(plugin().getStatsManager().getCurrentGamePoints(player("A").getUniqueId()) > 0);
    }

    @Test
    void pvpMadnessLethalHitMakesALoser() throws Exception {
        PvPMadnessGame game = start(PvPMadnessGame::new);
        // 30 damage knocks out B and later A. C's 5 damage on B comes after B is out, so B ends at
        // full health.
        String out = run("attack A B 30", "attack C B 5", "attack C A 30", "tick 21");
        has(out, "[B] ✖ You died!", "[A] ✖ You died!", "[C] title: ✔ COMPLETED");
        assertFalse(out.contains("] died"));
        // B, already out, is hurt no more
        assertEquals(20.0, player("B").getHealth());
        assertEquals(only("C"), game.getWinners());
    }

    @Test
    void buildUpPillarOfAllBlocksWins() throws Exception {
        BuildUpGame game = start(BuildUpGame::new);
        // A builds a 16-block pillar straight up at x 5, z 5, from y 64 to 79.
        for (int y = 64; y < 80; y++) {
            run("place A 5 " + y + " 5 STONE");
        }
        // B's first block floats at y 70, the second stands on the ground, and the third is one
        // block sideways and is refused, so it stays air.
        String out = run("place B 7 70 7 STONE", "place B 7 64 7 STONE", "place B 8 65 7 STONE");
        has(out, "[B] Start your tower from the ground!", "[B] You can only build straight up");
        assertEquals(Material.AIR, block(8, 65, 7));
        out = run("tick 400");
        has(out, "[B] title: ✖ FAILED");
        assertEquals(only("A"), game.getWinners());
        // After the round, A's pillar is gone, so 5 70 5 is air again.
        assertEquals(Material.AIR, block(5, 70, 5));
    }

    @Test
    void kingOfTheHillLastOnThePlatformWins() throws Exception {
        KingOfTheHillGame game = start(KingOfTheHillGame::new);
        assertEquals(Material.GOLD_BLOCK, block(10, 63, 10));
        // A's attack leaves B at full health. After 181 ticks the platform has shrunk to radius
        // 14. B then drops to y 60 and C to y 50, leaving A as the winner.
        String out = run("attack A B 5", "tick 1", "tick 180", "move B 10 60 10", "tick 20", "move C 10 50 10", "tick 20");
        assertEquals(20.0, player("B").getHealth());
        has(out, "Platform shrinking! Radius: 14", "[B] ✖ You fell off the platform!", "[C] ✖ You fell into the void!",
                "[A] ✔ You won the BOSS GAME!");
        assertEquals(only("A"), game.getWinners());
    }
}

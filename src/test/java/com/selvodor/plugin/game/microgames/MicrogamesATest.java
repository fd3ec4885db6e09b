/*
 * Plays single microgames in a two-player match. Each test builds a match in a ready arena and
 * hands a chosen microgame to play from the base test. It then drives the players with scripted
 * teleports, breaks, shots, interactions and ticks, and checks the messages and the microgame's
 * winner set. The game field is set by duel and again before each microgame constructor reads it.
 * Helpers find blocks by material in the 21 by 21 region and entities by type in the world.
 */
package com.selvodor.plugin.game.microgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.game.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Eight microgames, each played by Ann and Bob at the console to its own winners and losers. */
class MicrogamesATest extends PluginTest {

    /**
     * Java evaluates arguments left to right, so in play(duel(), new ...(plugin(), game,
     * game.getArena())) duel assigns this field before the constructor arguments read it.
     */
    private Game game;

    private Game duel() {
        return game = match(readyArena("a"), "Ann", "Bob");
    }

    private Set<UUID> ann() {
        return Set.of(player("Ann").getUniqueId());
    }

    private World world() {
        return Bukkit.getWorld("world");
    }

    /** "x y z" of each block of the material in the region's columns, from y 63 up to 65. */
    private List<String> find(Material material) {
        List<String> found = new ArrayList<>();
        for (int x = 0; x <= 20; x++)
            for (int y = 63; y <= 65; y++)
                for (int z = 0; z <= 20; z++)
                    if (world().getBlockAt(x, y, z).getType() == material) found.add(x + " " + y + " " + z);
        return found;
    }

    @Test
    void standOnColor() throws Exception {
        StandOnColorGame m = play(duel(), new StandOnColorGame(plugin(), game, game.getArena()));
        // The target colour comes from the first printed hint line, whose words become a wool
        // material, e.g. "Hint: LIGHT BLUE wool!" gives LIGHT_BLUE_WOOL.
        String hint = host.server().getPrinted().stream().filter(l -> l.contains("Hint: ")).findFirst().orElseThrow();
        Material target = Material.valueOf(hint.replaceAll(".*Hint: (.*) wool!", "$1").replace(' ', '_') + "_WOOL");
        List<String> right = find(target);
        // Exactly two floor blocks carry the target colour. Ann is placed one block above one of
        // them, and Bob above a block of another colour.
        assertEquals(2, right.size(), hint);
        // Red serves as the wrong colour unless it is the target, in which case blue does.
        String wrong = find(target == Material.RED_WOOL ? Material.BLUE_WOOL : Material.RED_WOOL).get(0);
        String out = run("tp Ann " + right.get(0).replace(" 63 ", " 64 "), "tp Bob " + wrong.replace(" 63 ", " 64 "), "tick 320");
        assertTrue(out.contains("[Ann] title: ✔ COMPLETED") && out.contains("[Bob] title: ✖ FAILED"), out);
        assertEquals(ann(), m.getWinners());
    }

    @Test
    void breakBlocks() throws Exception {
        BreakBlocksGame m = play(duel(), new BreakBlocksGame(plugin(), game, game.getArena()));
        List<String> targets = find(m.getTargetBlock());
        String out = "";
        // Ann breaks target blocks one by one until the completion message shows, so the number
        // needed is not hard-coded here.
        for (int i = 0; i < targets.size() && !out.contains("completed"); i++) out += run("break Ann " + targets.get(i));
        assertTrue(out.contains("[Ann] + Block broken! [1/") && out.contains("[Ann] ✔ You completed the task!"), out);
        // A broken target turns into glass rather than air.
        assertEquals(Material.GLASS, block(targets.get(0)));
        run("tick 320");
        assertEquals(ann(), m.getWinners());
    }

    @Test
    void bowSpleef() throws Exception {
        BowSpleefGame m = play(duel(), new BowSpleefGame(plugin(), game, game.getArena()));
        Location bob = player("Bob").getLocation();
        // The floor block under Bob is shot away, then Bob is moved to y 59, below the floor at
        // 63, which counts as falling off within 20 ticks.
        String under = bob.getBlockX() + " 63 " + bob.getBlockZ();
        run("shoot Ann " + under);
        assertEquals(Material.AIR, block(under));
        String out = run("move Bob " + bob.getBlockX() + " 59 " + bob.getBlockZ(), "tick 20");
        assertTrue(out.contains("[Bob] ✖ You fell off!") && out.contains("[Ann] ✔ You're the last one standing!"), out);
        assertEquals(ann(), m.getWinners());
    }

    @Test
    void jumpChallenge() throws Exception {
        JumpChallengeGame m = play(duel(), new JumpChallengeGame(plugin(), game, game.getArena()));
        List<String> plates = find(Material.STONE_PRESSURE_PLATE);
        // Plate 0 is pressed twice, then plates 1 to 3. With no winner yet, the repeat has not
        // counted, and the fifth plate finishes the task.
        for (int i : new int[] {0, 0, 1, 2, 3}) run("interact Ann " + plates.get(i) + " PHYSICAL");
        assertTrue(m.getWinners().isEmpty());
        String out = run("interact Ann " + plates.get(4) + " PHYSICAL", "interact Bob " + plates.get(0) + " PHYSICAL");
        assertTrue(out.contains("[Ann] ✔ You pressed all plates!") && out.contains("[Bob] Plate pressed! [1/5]"), out);
        run("tick 320");
        assertEquals(ann(), m.getWinners());
    }

    @Test
    void hitTarget() throws Exception {
        HitTargetGame m = play(duel(), new HitTargetGame(plugin(), game, game.getArena()));
        int bat = entity(EntityType.BAT);
        // Two hits complete Ann's task, while Bob's single hit leaves one remaining.
        String out = run("shoot Ann " + bat, "shoot Ann " + bat, "shoot Bob " + bat, "tick 320");
        assertTrue(out.contains("[Ann] ✔ You hit 2 times! Task completed!") && out.contains("[Bob] ✔ Hit! Remaining: 1"), out);
        assertEquals(ann(), m.getWinners());
    }

    @Test
    void dodgeAnvils() throws Exception {
        DodgeAnvilsGame m = play(duel(), new DodgeAnvilsGame(plugin(), game, game.getArena()));
        run("tick 1");
        // An anvil falling past the players' heads, half a block above the floor, still counts
        int anvil = entity(EntityType.FALLING_BLOCK);
        world().getEntities().stream().filter(e -> e.getEntityId() == anvil).findFirst().orElseThrow()
                .teleport(new Location(world(), 10.5, 64.5, 10.5));
        // The hit command names the anvil's entity id and Bob as the one struck.
        String out = run("tick 20", "hit " + anvil + " Bob");
        // Ended twice in the same round, the round still scores once
        game.endRound();
        game.endRound();
        out += run("tick 320");
        assertTrue(out.contains("[Bob] [Selvodor] You were hit by an anvil! You lost!"), out);
        // Bob's health stays full: the anvil makes him lose the round without damaging him.
        assertEquals(20.0, player("Bob").getHealth());
        assertEquals(ann(), m.getWinners());
        assertEquals(1, plugin().getStatsManager().getPlayerStats(player("Ann").getUniqueId()).getMicrogamesWon());
    }

    /** A leave that ends the match mid-round ends its microgame too: no anvil falls on after it. */
    @Test
    void leaveMidRoundEndsTheMicrogame() throws Exception {
        play(duel(), new DodgeAnvilsGame(plugin(), game, game.getArena()));
        run("tick 1", "Bob: /selvodor leave", "tick 40");
        assertFalse(run("entities").contains("FALLING_BLOCK"));
    }

    @Test
    void eatFood() throws Exception {
        EatFoodGame m = play(duel(), new EatFoodGame(plugin(), game, game.getArena()));
        String out = "";
        // Eight eats finish Ann's food first; Bob's single eat gives 1 of 8.
        for (int i = 0; i < 8; i++) out += run("eat Ann");
        out += run("eat Bob", "tick 400");
        assertTrue(out.contains("[Ann] ✔ You ate all the food first!") && out.contains("[Bob] + Food eaten! [1/8]"), out);
        assertEquals(ann(), m.getWinners());
    }

    @Test
    void slimeFloor() throws Exception {
        SlimeFloorGame m = play(duel(), new SlimeFloorGame(plugin(), game, game.getArena()));
        // The floor has a gold block at the centre and slime at 1 63 1; moving Bob onto slime
        // leaves Ann as the only winner.
        assertEquals(Material.GOLD_BLOCK, block("10 63 10"));
        assertEquals(Material.SLIME_BLOCK, block("1 63 1"));
        run("move Bob 1.5 64 1.5", "tick 320");
        assertEquals(ann(), m.getWinners());
    }

    /** Bob falls into the void and stays the round's loser: at Dodge Anvils' end, after Hit Target hits, in Bow Spleef's count. */
    @Test
    void fallenIntoTheVoidStaysALoser() throws Exception {
        DodgeAnvilsGame anvils = play(duel(), new DodgeAnvilsGame(plugin(), game, game.getArena()));
        // y 40 is below the floor at 63, so Bob falls into the void and must still be a loser when
        // Dodge Anvils ends.
        String out = run("tp Bob 10 40 10", "tick 320");
        assertTrue(out.contains("[Bob] ✖ You fell into the void!") && !out.contains("[Bob] title: ✔ COMPLETED"), out);
        assertEquals(ann(), anvils.getWinners());

        HitTargetGame target = play(again(), new HitTargetGame(plugin(), game, game.getArena()));
        int bat = entity(EntityType.BAT);
        // Bob hits the bat twice after his fall, but it does not make him complete, and since Ann
        // never shoots, Hit Target has no winner.
        out = run("tp Bob 10 40 10", "tick 20", "shoot Bob " + bat, "shoot Bob " + bat, "tick 20");
        assertTrue(out.contains("[Bob] title: ✖ FAILED") && !out.contains("[Bob] title: ✔ COMPLETED"), out);
        assertTrue(target.getWinners().isEmpty());

        play(again(), new BowSpleefGame(plugin(), game, game.getArena()));
        // In Bow Spleef, Bob's void fall leaves Ann as the last one standing.
        out = run("tp Bob 10 40 10", "tick 20");
        assertTrue(out.contains("[Ann] ✔ You're the last one standing!"), out);
    }

    /** Forcestops the match; Ann and Bob start the next one. */
    private Game again() {
        // The five ticks let the forcestop finish before a new match starts in the same arena.
        run("/selvodor forcestop a", "tick 5");
        return game = match(game.getArena(), "Ann", "Bob");
    }

    private Material block(String xyz) {
        // Parses an "x y z" string in the form find produces.
        String[] a = xyz.split(" ");
        return world().getBlockAt(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])).getType();
    }

    private int entity(EntityType type) {
        // Returns the id of the first entity of the type in the world and fails if there is none;
        // the tests use it for the bat and the falling anvil.
        return world().getEntities().stream().filter(e -> e.getType() == type).findFirst().orElseThrow().getEntityId();
    }
}

/*
 * Drives the menus through the host. It follows the setup wizard from creation to enabling, the
 * idle hint timer, the stats and achievements menus, and the arena selection menu. Clicks name a
 * slot of the open view. The host echoes each opened inventory's title and item lines, which the
 * tests match by slot, material, name and lore.
 */
package com.selvodor.plugin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.arena.Arena;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MenusTest extends PluginTest {

    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + "\n--- in ---\n" + out);
    }

    @Test
    void setupWizardEndToEnd() throws Exception {
        // Corners are set by interacting with blocks. 20 63 20 becomes corner 1, and 10 63 6 would
        // give an 11 by 15 region below the 15 by 15 minimum and is rejected. 0 63 0 then gives 21
        // by 21.
        String out = run("join Admin", "op Admin", "join Bob", "fill 0 63 0 20 63 20 STONE", "Admin: /selvodor create a1",
                "/selvodor setup a1", "Bob: /selvodor setup a1", "Admin: /selvodor setup", "Admin: /selvodor setup zz",
                "Admin: /selvodor setup a1", "click Admin 11", "click Admin 10", "Admin: /selvodor setup a1 cancel",
                "click Admin 10", "interact Admin 20 63 20", "interact Admin 10 63 6", "interact Admin 0 63 0", "tick 5");
        has(out, "[Console] [Selvodor] This command can only be used by players!", "[Bob] [Selvodor] You don't have permission",
                "Usage: /selvodor setup <arena>", "[Admin] [Selvodor] Arena not found!", "[Admin] Arena Setup Wizard",
                "[Admin] ✗ Complete the earlier steps first", "[Admin] [Selvodor] Region selection cancelled.",
                "[Admin] ✓ Corner 1 set!", "[Admin] ✗ Too small: 11x15 — need at least 15x15.",
                "[Admin] ✓ Region set (21x21) and layout saved!", "[Admin] Next: Game Spawn\n[Admin] opens \"Arena Setup: a1\"",
                "10: WOODEN_AXE x1 \"Arena Region\" | Size: 21x21 (min 15x15)");
        // The first click on slot 16 is refused because required steps are unfinished. The spawns
        // are then set from wherever Admin stands, and the podium from 5 64 5.
        out = run("tp Admin 10 64 10", "click Admin 16", "click Admin 11", "click Admin 12", "tp Admin 10 64 30", "click Admin 13",
                "tp Admin 30 64 10", "click Admin 14", "tp Admin 40 64 10", "click Admin 15", "tp Admin 5 64 5", "click Admin 16",
                "click Admin 30", "click Admin 11", "click Admin 11", "click Admin 11 right", "click Admin 15 right");
        // Maximum lowered to the minimum (it stops there); the minimum then stops at the maximum
        for (int i = 0; i < 13; i++) out += run("click Admin 15 right");
        out += run("click Admin 11", "click Admin 22", "click Admin 48", "click Admin 40");
        has(out, "[Admin] ✗ Finish the required steps before the podium.", "[Admin] ✓ Game Spawn set!", "[Admin] ✓ Loser Teleport set!",
                "[Admin] All steps done!", "40: LIME_DYE x1 \"Complete & Enable\"", "[Admin] ✓ Podium location set!",
                "[Admin] opens \"Arena Settings\"", "Minimum Players\" | Current: 4", "Maximum Players\" | Current: 15",
                "Min players: 3 | Max players: 3", "[Admin] ✓ 6. Loser Teleport", "[Admin] ✓ a1 is now enabled and playable.",
                "[Admin] Exited setup.");
        // The wizard's results are checked in memory and in arenas.yml, where locations are stored
        // as world,x,y,z.
        Arena a = plugin().getArenaManager().getArena("a1");
        assertTrue(a.isEnabled());
        assertEquals(3, a.getMinPlayers());
        assertEquals(3, a.getMaxPlayers());
        assertEquals(5.0, a.getPodiumLocation().getX());
        String yml = Files.readString(new File(dir, "plugins/Selvodor/arenas.yml").toPath());
        has(yml, "max-players: 3", "lobby-spawn: world,10.0,64.0,30.0", "pos2: world,0.0,63.0,0.0");
        // After Exit nothing reopens the wizard or hints.
        assertFalse(run("tick 200", "Admin: /selvodor setup a1 cancel").contains("[Admin]"));
    }

    @Test
    void idleSetupGetsAHintUntilExit() throws Exception {
        File config = new File(dir, "plugins/Selvodor/config.yml");
        Files.writeString(config.toPath(), "setup:\n  hint-delay-seconds: 1\n");
        run("/selvodor reload", "join Admin", "op Admin", "Admin: /selvodor create a1", "Admin: /selvodor setup a1");
        // The hint delay is waited out in real time before ticking, so the hint is looked for once
        // both time and ticks have passed.
        Thread.sleep(1100);
        has(run("tick 100"), "[Admin] Hint: you still need to set Arena Region (step 1 of 6).");
        // After the click on slot 50, the same wait and ticks bring no hint.
        run("click Admin 50");
        Thread.sleep(1100);
        assertFalse(run("tick 100").contains("Hint"));
    }

    @Test
    void statsAchievementsAndBack() {
        // Opening achievements from slot 40 and going back from slot 49 reopens the profile, so
        // the profile title appears twice.
        String out = run("join Bob", "/selvodor stats", "Bob: /selvodor stats Nobody", "Bob: /selvodor stats", "click Bob 40",
                "click Bob 49");
        has(out, "[Console] [Selvodor] This command can only be used by players!", "[Bob] [Selvodor] Игрок не найден!",
                "[Bob] opens \"📊 Bob's Profile\"", "» Games Played: 0", "40: NETHER_STAR x1 \"🏆 Achievements\" |  | Unlocked: |   0/21",
                "[Bob] opens \"🏅 Achievements\"", "11: BARRIER x1 \"✗ Victory!\"", "49: ARROW x1 \"← Back to Stats\"");
        assertEquals(2, out.split("opens \"📊 Bob's Profile\"", -1).length - 1, out);
    }

    @Test
    void arenaSelectionClickJoins() {
        Arena a = readyArena("a1");
        // Raw slot 55 is slot 10 of Bob's own inventory: it joins nothing
        String out = run("/selvodor menu", "join Bob", "Bob: /selvodor gui", "click Bob 55");
        assertTrue(a.getPlayers().isEmpty());
        // Slot 10 of the arena menu shows a1; clicking it joins Bob and teleports him to the arena
        // at 10 64 10.
        out += run("click Bob 10");
        has(out, "[Console] [Selvodor] This command can only be used by players!", "[Bob] opens \"Selvodor Arenas\"",
                "10: EMERALD_BLOCK x1 \"✔ a1\" |  | Players: 0/16", "[Bob] teleported to 10.0 64.0 10.0", "[Bob] Bob has joined (1/16)");
        assertTrue(a.getPlayers().contains(player("Bob").getUniqueId()));
        // The menu refuses a second join while Bob is still in a1.
        has(run("Bob: /selvodor menu", "click Bob 10"), "[Bob] [Selvodor] You're already in a game!");
    }
}

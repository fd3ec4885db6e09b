/*
 * Drives the /selvodor command through scripted lines and checks the echoed text. It covers help
 * and tab completion, create and delete with their immediate writes to arenas.yml, and enable's
 * list of missing setup parts. It also covers join and leave with their refusals, forcestop, build
 * mode, and a reload that picks up edited messages and config. A script line is a host command
 * such as join, op, tick or tab, a console command starting with a slash, or a player command
 * prefixed by the player's name and a colon. Each output line names its receiver in brackets.
 */
package com.selvodor.plugin.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.selvodor.plugin.arena.Arena;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class CommandsTest extends PluginTest {

    /**
     * Each fragment only has to appear somewhere in the output; the failure message prints the
     * whole output so a mismatch shows what was actually sent.
     */
    private static void has(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), line + "\n--- in ---\n" + out);
    }

    @Test
    void helpAndTabCompletion() {
        String out = run("join Bob", "Bob: /selvodor", "Bob: /selvodor nonsense", "/selvodor create a1",
                "tab Bob /selvodor ", "tab Bob /selvodor setup ", "tab Bob /selvodor setup a1 ", "tab Bob /selvodor lb create ");
        // Splitting on the header with limit -1 gives one more piece than there are occurrences,
        // so 3 pieces means the help was shown exactly twice: once for the bare command and once
        // for the unknown subcommand.
        assertTrue(out.split("=== Selvodor Commands ===", -1).length == 3, out);
        // Where a trailing newline follows a tab line, the suggestions must be exactly those
        // words, e.g. a1 alone, or wand and cancel alone.
        has(out, "[Bob] /selvodor join [arena] - Join an arena",
                "[Bob] tab: create delete setup enable disable join leave forcestop stats menu gui list reload leaderboard lb buildmode",
                "[Bob] tab: a1\n", "[Bob] tab: wand cancel\n", "[Bob] tab: wins winrate points games");
    }

    @Test
    void createAndDeleteSaveArenasAtOnce() throws IOException {
        // The file is read right after the commands with no reload in between, so these checks
        // prove that create and delete save at once.
        Path arenas = new File(dir, "plugins/Selvodor/arenas.yml").toPath();
        // The second create of a1 hits the duplicate check and the bare create hits the usage
        // line. Bob, never made op, is refused, and the console may create without being a player.
        String out = run("join Admin", "op Admin", "join Bob", "Admin: /selvodor create a1", "Admin: /selvodor create a1",
                "Admin: /selvodor create", "Bob: /selvodor create b1", "/selvodor create c1");
        has(out, "[Admin] [Selvodor] Arena a1 has been created! Use /selvodor setup a1 to set it up.",
                "[Admin] [Selvodor] An arena with that name already exists!", "[Admin] [Selvodor] Usage: /selvodor create <arena>",
                "[Bob] [Selvodor] You don't have permission to do that!", "[Console] [Selvodor] Arena c1 has been created!");
        assertTrue(Files.readString(arenas).contains("c1:"));
        // The second delete of c1 finds nothing; Bob's delete of a1 is refused, which is why a1
        // must still be in the file afterwards.
        out = run("Admin: /selvodor delete c1", "Admin: /selvodor delete c1", "Admin: /selvodor delete", "Bob: /selvodor delete a1");
        has(out, "[Admin] [Selvodor] Arena c1 has been deleted!", "[Admin] [Selvodor] Arena not found!",
                "[Admin] [Selvodor] Usage: /selvodor delete <arena>", "[Bob] [Selvodor] You don't have permission to do that!");
        assertFalse(Files.readString(arenas).contains("c1:"));
        assertTrue(Files.readString(arenas).contains("a1:"));
    }

    @Test
    void enableListsMissingPartsAndDisable() {
        String out = run("join Admin", "op Admin", "join Bob", "Admin: /selvodor create a1", "Admin: /selvodor enable a1",
                "Admin: /selvodor enable zz", "Admin: /selvodor enable", "Bob: /selvodor enable a1");
        // A freshly created arena lacks all six setup parts, and each one is listed on its own
        // line.
        has(out, "Cannot enable arena! Setup is incomplete:", "  - Lobby Spawn not set", "  - Waiting Lobby not set",
                "  - Game Spawn not set", "  - Winner Teleport not set", "  - Loser Teleport not set", "  - Arena Region not set",
                "[Admin] [Selvodor] Arena not found!", "Usage: /selvodor enable <arena>", "[Bob] [Selvodor] You don't have permission");
        // Disabling b1, the console enabling it again and the list showing it as Enabled together
        // show that readyArena's arena passes enable's checks.
        readyArena("b1");
        out = run("Admin: /selvodor disable b1", "Bob: /selvodor join b1", "Bob: /selvodor disable b1", "/selvodor enable b1",
                "/selvodor list");
        has(out, "[Admin] [Selvodor] Arena b1 has been disabled!", "[Bob] [Selvodor] This arena is disabled!",
                "[Bob] [Selvodor] You don't have permission", "[Console] [Selvodor] Arena b1 has been enabled!",
                "[Console] b1 - Enabled (WAITING) [0/16]");
    }

    @Test
    void joinLeaveAndRefusals() {
        Arena a = readyArena("a1");
        String out = run("join Bob", "/selvodor join", "Bob: /selvodor leave", "Bob: /selvodor join zz", "Bob: /selvodor join",
                "Bob: /selvodor join a1", "Bob: /selvodor leave");
        // The join teleports Bob to 10 64 10 with a 1/16 count, and the final leave sends him to
        // the lobby spawn at 10 64 30.
        has(out, "[Console] [Selvodor] This command can only be used by players!", "[Bob] [Selvodor] You're not in a game!",
                "[Bob] [Selvodor] Arena not found!", "[Bob] teleported to 10.0 64.0 10.0\n[Bob] Bob has joined (1/16)",
                "[Bob] [Selvodor] You're already in a game!", "[Bob] teleported to 10.0 64.0 30.0");
        assertTrue(a.getPlayers().isEmpty());
        // The sidebar is gone and the server's main board is back
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), player("Bob").getScoreboard());
        // With the maximum at 2, a two-player match fills the arena and P3 is told it is full.
        // After the maximum goes back to 16, the running game is what still refuses P3.
        a.setMaxPlayers(2);
        match(a, "P1", "P2");
        out = run("join P3", "P3: /selvodor join a1");
        a.setMaxPlayers(16);
        out += run("P3: /selvodor join a1");
        has(out, "[P3] [Selvodor] Arena is full!", "[P3] [Selvodor] Game already started!");
    }

    @Test
    void listForcestopBuildmodeAndReload() throws IOException {
        Arena a = readyArena("a1");
        match(a, "P1", "P2");
        // P1 has no permission to forcestop. The bare and unknown-arena forms fail before the real
        // forcestop, which empties a1 and puts it back to WAITING.
        String out = run("P1: /selvodor forcestop a1", "Admin: /selvodor forcestop", "Admin: /selvodor forcestop zz",
                "Admin: /selvodor forcestop a1", "/selvodor list");
        has(out, "[P1] [Selvodor] You don't have permission", "Usage: /selvodor forcestop <arena>", "[Admin] [Selvodor] Arena not found!",
                "[Admin] [Selvodor] Game in arena a1 has been force stopped!", "[Console] a1 - Enabled (WAITING) [0/16]");
        assertTrue(a.getPlayers().isEmpty());
        // Build mode flips on each call for the same player, and the console is refused because it
        // is not a player.
        out = run("Admin: /selvodor buildmode", "Admin: /selvodor buildmode", "P1: /selvodor buildmode", "/selvodor buildmode");
        has(out, "[Admin] Build Mode ENABLED", "[Admin] Build Mode DISABLED", "[P1] [Selvodor] You don't have permission",
                "[Console] This command can only be used by players!");
        Path messages = new File(dir, "plugins/Selvodor/messages.yml").toPath();
        // The prefix and one message are rewritten on disk and only appear after the reload. The
        // reload also applies the new 30x30 minimum region size, so re-enabling a1, whose region
        // is 21x21, now fails.
        Files.writeString(messages, Files.readString(messages).replace("&8[&6Selvodor&8]", "<MW>")
                .replace("Arena not found!", "No such arena!"));
        Files.writeString(new File(dir, "plugins/Selvodor/config.yml").toPath(), "setup:\n  min-region-size: 30\n");
        out = run("P1: /selvodor reload", "Admin: /selvodor reload", "Admin: /selvodor join zz", "/selvodor disable a1",
                "/selvodor enable a1");
        has(out, "[P1] [Selvodor] You don't have permission", "[Admin] <MW> Configuration reloaded!", "[Admin] <MW> No such arena!",
                "[Console] <MW> ✗ Arena region is too small: 21x21 (need at least 30x30).");
    }
}

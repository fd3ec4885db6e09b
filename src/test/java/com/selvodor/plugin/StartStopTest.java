/*
 * Checks the plugin's start and stop cycle. On start its data folder holds messages.yml and
 * database.db. An op creates arena a1, and both the player and the console list it as disabled,
 * waiting, with 0 of 16 players. After the host stops the plugin is disabled. A host started again
 * on the same folder still lists a1, so the arena outlived the restart.
 */
package com.selvodor.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class StartStopTest extends PluginTest {

    @Test
    void startsCommandsAnswerAndStopsCleanly() {
        assertTrue(new File(dir, "plugins/Selvodor/messages.yml").isFile());
        assertTrue(new File(dir, "plugins/Selvodor/database.db").isFile());
        String out = run("join Steve", "op Steve", "Steve: /selvodor create a1", "Steve: /selvodor list",
                "/selvodor list", "/leaderboard list");
        assertTrue(out.contains("[Steve] [Selvodor] Arena a1 has been created!"), out);
        assertTrue(out.contains("[Steve] a1 - Disabled (WAITING) [0/16]"), out);
        assertTrue(out.contains("[Console] a1 - Disabled (WAITING) [0/16]"), out);
        host.stop();
        assertFalse(Bukkit.getPluginManager().isPluginEnabled("Selvodor"));
        host = com.selvodor.stubs.Host.start(dir);
        assertTrue(run("/selvodor list").contains("a1 - Disabled"));
    }
}

package com.selvodor.plugin;

import com.selvodor.plugin.arena.Arena;
import com.selvodor.stubs.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Boots the stand-in server with Selvodor in a temporary folder and drives it with console lines. */
public abstract class PluginTest {

    @TempDir
    protected File dir;
    protected Host host;

    @BeforeEach
    void boot() throws IOException {
        File config = new File(dir, "plugins/Selvodor/config.yml");
        config.getParentFile().mkdirs();
        // No test asks the real update server.
        Files.writeString(config.toPath(), "update-checker:\n  enabled: false\n");
        host = Host.start(dir);
    }

    @AfterEach
    void shutdown() {
        host.stop();
    }

    protected void restart(String... without) {
        host.stop();
        host = Host.start(dir, without);
    }

    /** Runs the lines; returns everything printed, one string. */
    protected String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.run(line));
        }
        return String.join("\n", out);
    }

    protected SelvodorPlugin plugin() {
        return (SelvodorPlugin) Bukkit.getPluginManager().getPlugin("Selvodor");
    }

    protected Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /** An op, Admin, sets up and enables the arena through the wizard: a 21x21 stone floor at y 63. */
    protected Arena readyArena(String name) {
        run("join Admin", "op Admin", "fill 0 63 0 20 63 20 STONE",
                "Admin: /selvodor create " + name, "Admin: /selvodor setup " + name, "click Admin 10",
                "interact Admin 0 63 0 RIGHT_CLICK_BLOCK", "interact Admin 20 63 20 RIGHT_CLICK_BLOCK",
                "tp Admin 10 64 10", "Admin: /selvodor setup " + name, "click Admin 11", "click Admin 12",
                "tp Admin 10 64 30", "click Admin 13", "tp Admin 30 64 10", "click Admin 14",
                "tp Admin 40 64 10", "click Admin 15", "click Admin 40", "tp Admin 10 64 30");
        return plugin().getArenaManager().getArena(name);
    }
}

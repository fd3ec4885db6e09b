package com.selvodor.plugin;

import com.selvodor.plugin.arena.Arena;
import com.selvodor.plugin.game.Game;
import com.selvodor.plugin.game.GameState;
import com.selvodor.plugin.game.microgames.Microgame;
import com.selvodor.stubs.Host;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Boots the stand-in server with Selvodor in a temporary folder and drives it with console lines. */
public abstract class PluginTest {

    /**
     * JUnit gives each test a fresh folder, so no data carries over between tests.
     */
    @TempDir
    protected File dir;
    protected Host host;

    @BeforeEach
    void boot() throws IOException {
        // This is written before the host starts, so saveDefaultConfig finds a config.yml and
        // leaves this one in place.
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

    /**
     * The same folder is reused, so the database and files written before the restart are read
     * again.
     */
    protected void restart(String... without) {
        host.stop();
        host = Host.start(dir, without);
    }

    /** Runs the lines; returns everything printed, one string. */
    protected String run(String... lines) {
        // The output of all lines is kept in order and joined with newlines.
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
        // The lines run in order. Each tp places Admin before the click that follows it.
        run("join Admin", "op Admin", "fill 0 63 0 20 63 20 STONE",
                "Admin: /selvodor create " + name, "Admin: /selvodor setup " + name, "click Admin 10",
                "interact Admin 0 63 0 RIGHT_CLICK_BLOCK", "interact Admin 20 63 20 RIGHT_CLICK_BLOCK", "tick 5",
                "tp Admin 10 64 10", "Admin: /selvodor setup " + name, "click Admin 11", "click Admin 12",
                "tp Admin 10 64 30", "click Admin 13", "tp Admin 30 64 10", "click Admin 14",
                "tp Admin 40 64 10", "click Admin 15", "click Admin 40", "tp Admin 10 64 30");
        return plugin().getArenaManager().getArena(name);
    }

    /** The players join the arena, the last one reaching its minimum; returns the Game GameManager runs for them. */
    protected Game match(Arena arena, String... names) {
        // The minimum is set to the number of names, so the game can start only once the last one
        // has joined.
        arena.setMinPlayers(names.length);
        for (String name : names) {
            run("join " + name, name + ": /selvodor join " + arena.getName());
        }
        return plugin().getGameManager().getGame(arena);
    }

    /** Starts the microgame as the game's current round, as Game.startNextRound does after its 3-2-1-GO. */
    protected <M extends Microgame> M play(Game game, M microgame) throws ReflectiveOperationException {
        set(game, "roundInProgress", true);
        set(game, "currentMicrogame", microgame);
        game.getArena().setGameState(GameState.IN_GAME);
        game.getArena().clearAboveSurface();
        Material surface = microgame.getSurfaceMaterial();
        if (surface != null && !microgame.getName().equals("slime_floor")) {
            game.getArena().applySurface(surface);
        }
        set(game, "microgameActive", true);
        // The fields above are set by name through reflection. Renaming roundInProgress,
        // currentMicrogame or microgameActive in Game makes this throw NoSuchFieldException. start
        // runs last, once the arena state and surface are in place.
        microgame.start();
        return microgame;
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}

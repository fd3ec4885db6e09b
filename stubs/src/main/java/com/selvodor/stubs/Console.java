// The stand-in server's console: loads the plug-in jar, then runs HOST.md's verbs read from standard input.
package com.selvodor.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Console {
    /** The stand-in plug-ins: plug-in name, main class (a missing class is skipped). */
    static final String[][] STAND_INS = {
            {"PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin"},
            {"DecentHolograms", "eu.decentsoftware.holograms.plugin.DecentHologramsPlugin"},
            {"CyberLevels", "com.selvodor.stubs.plugins.CyberLevelsPlugin"},
            {"WorldEdit", "com.sk89q.worldedit.bukkit.WorldEditPlugin"}};

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: java -jar selvodor-stubs-1.0.jar <plugin jar> [--dir run] [--without NAME]...");
            return;
        }
        File dir = new File("run");
        List<String> without = new ArrayList<>();
        for (int i = 1; i < args.length - 1; i++) {
            if (args[i].equals("--dir")) dir = new File(args[++i]);
            else if (args[i].equals("--without")) without.add(args[++i]);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        Host host = new Host(dir, loader, without);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Piped input is echoed so the output reads as a transcript.
        boolean echo = System.console() == null;
        for (String line; (line = in.readLine()) != null; ) {
            if (echo) System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            host.run(line);
        }
        host.stop();
        System.exit(0);
    }
}

/*
 * Serves a version list from a local HTTP server and restarts the plug-in with its update check
 * pointed there. It then checks the console notice, the notice shown to an op on join, the
 * up-to-date message, and the warning once the server is down. The check logs on its own thread,
 * so start polls the log.
 */
package com.selvodor.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvodor.plugin.PluginTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest extends PluginTest {

    /**
     * The version the local server lists first, read by its handler on each request.
     */
    private String latest;

    /** Restarts with update-checker.url at the server; returns the start log once the check has logged, polling up to 5 s. */
    private String start(int port, String logged) throws Exception {
        Files.writeString(new File(dir, "plugins/Selvodor/config.yml").toPath(),
                "update-checker:\n  enabled: true\n  url: \"http://127.0.0.1:" + port + "/v2/project/selvodor/version\"\n");
        restart();
        for (int i = 0; i < 50 && !log().contains(logged); i++) {
            Thread.sleep(100);
        }
        return log();
    }

    private String log() {
        // Locks the printed list because the update check may print to it from another thread
        // while it is being copied.
        synchronized (host.server().getPrinted()) {
            return String.join("\n", host.server().getPrinted());
        }
    }

    @Test
    void updateNoticeLatestAndServerDown() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the config URL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/v2/project/selvodor/version", exchange -> {
            byte[] body = ("[{\"version_number\":\"" + latest + "\"},{\"version_number\":\"0.9\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        int port = web.getAddress().getPort();
        try {
            latest = "2.0.0";
            String out = start(port, "Latest Version");
            assertTrue(out.contains("UPDATE AVAILABLE!\n[Selvodor] \n[Selvodor]   Current Version: 1.0.0\n"
                    + "[Selvodor]   Latest Version:  2.0.0"), out);
            // A player who is not an op sees nothing on join; once made op, a rejoin brings the
            // update notice.
            assertFalse(run("join Steve").contains("[Steve]"));
            out = run("op Steve", "quit Steve", "join Steve");
            assertTrue(out.contains("[Steve]       NEW UPDATE AVAILABLE!\n[Steve] \n[Steve]   Current: 1.0.0 → Latest: 2.0.0"), out);

            latest = "1.0.0";
            out = start(port, "latest");
            assertTrue(out.contains("[Selvodor] You are running the latest version!"), out);
        } finally {
            web.stop(0);
        }
        // With the server stopped the check cannot connect and logs a warning, and the plug-in
        // stays enabled.
        String out = start(port, "Could not connect");
        assertTrue(out.contains("WARN Could not connect to Modrinth API"), out);
        assertTrue(plugin().isEnabled() && run("join Steve").contains("Steve joined the game"));
    }
}

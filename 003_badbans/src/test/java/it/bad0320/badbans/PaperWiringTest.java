/*
 * Starts one console stub server for the whole class in a JUnit temporary folder and drives it
 * with text commands, asserting on the lines a command returns or on lines awaited in the server
 * output. All tests share that server and its state, so each test joins players under its own
 * names and IPs. The plugin's config.yml is written before start with the web part switched off.
 */
package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.ConsoleServer;

/** What 003 wires itself: its loader and config, Paper's command registrar and AsyncChatEvent. */
class PaperWiringTest {
    /**
     * JUnit fills this static field once for the class, so start can use it inside BeforeAll.
     */
    @TempDir
    static Path run;
    static ConsoleServer server;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createDirectories(run.resolve("plugins/BadBans"));
        // Written before the server starts so the plugin's first load reads it; the file holds
        // only the web switch.
        Files.writeString(data.resolve("config.yml"), "web:\n  enabled: false\n");
        server = new ConsoleServer(run.toFile(), new File("target/classes"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void startRunsTheLoaderAndWritesTheFiles() {
        server.await("Library com.zaxxer:HikariCP:6.2.1: on the server class path", 1000);
        server.await("BadBans enabled. Backend=SQLITE", 5000);
        assertTrue(Files.exists(run.resolve("plugins/BadBans/messages.yml")));
        assertTrue(Files.exists(run.resolve("plugins/BadBans/badbans.db")));
    }

    @Test
    void registrarCommandsCheckTheLabelPermissionAndBanEndToEnd() {
        server.run("join Mod 10.1.0.1");
        server.run("join Griefer 10.1.0.2");
        // Without operator status the command stops at the permission check, and Mod gets only
        // this line.
        assertEquals(List.of("[to Mod] §cYou do not have permission to use this command."), server.run("as Mod /ban Griefer"));

        server.run("op Mod");
        server.run("as Mod /ban Griefer griefing");
        // The ban both kicks the online target and, below, makes a fresh join from the same IP be
        // refused at login.
        server.await("[kick Griefer] §cYou are banned", 5000);
        server.run("join Griefer 10.1.0.2");
        server.await("[login refused] Griefer: §cYou are banned", 1000);
    }

    @Test
    void tabCompletesThroughOnTabComplete() {
        server.run("join Tabby 10.1.0.3");
        assertEquals(List.of("[tab] Tabby"), server.run("tab /tempban Tab"));
        // A trailing "-" after the name offers the flag instead of player names.
        assertEquals(List.of("[tab] -s"), server.run("tab /tempban Tabby -"));
    }

    @Test
    void asyncChatEventIsCancelledForAMutedPlayer() {
        server.run("join Chatty 10.1.0.4");
        server.run("chat Chatty before");
        server.await("[chat] Chatty: before", 1000);
        // The sleep lets the login's own mute-cache refresh finish before the mute.
        server.run("sleep 300");
        server.run("/mute Chatty spam");
        server.await("Applied §fmute §ato §fChatty", 5000);
        List<String> out = server.run("chat Chatty after");
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[to Chatty] §cYou are muted")), out.toString());
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[chat] Chatty")), out.toString());
        // Namespaced commands are checked too, so a mute also blocks /minecraft:msg.
        assertTrue(server.run("as Chatty /minecraft:msg Mod hi").get(0).startsWith("[to Chatty] §cYou are muted"));
    }
}

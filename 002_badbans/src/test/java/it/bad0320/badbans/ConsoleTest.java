/*
 * Starts one console server from the built classes before a subclass's tests and stops it after
 * them. Every test in that class therefore shares the server, its players and its stored
 * punishments; run, has and count type lines and match the output.
 */
package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.ConsoleServer;

/** One console server for a whole test class, started from target/classes. */
abstract class ConsoleTest {
    @TempDir
    static File run;
    static ConsoleServer server;

    @BeforeAll
    static void start() {
        server = new ConsoleServer(run, new File("target/classes"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static List<String> run(String... lines) {
        List<String> out = new ArrayList<String>();
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    static void has(List<String> out, String... texts) {
        for (String text : texts) assertTrue(count(out, text) > 0, "no \"" + text + "\" in " + out);
    }

    /**
     * A line that holds the text twice still counts once.
     */
    static int count(List<String> out, String text) {
        int count = 0;
        for (String line : out) if (line.contains(text)) count++;
        return count;
    }
}

package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.server.ConsoleServer;

/**
 * The plug-in from target/classes in the console server, with a run folder whose config.yml (the
 * shipped one) binds the web page to localhost on a free port with a token, never asks Mojang,
 * runs the rank-reset commands without LuckPerms and deletes wiped files after two ticks.
 */
final class TestServer {
    final File runFolder;
    final int webPort;
    final ConsoleServer server;
    private int mark;

    TestServer(File runFolder) throws IOException {
        this.runFolder = runFolder;
        try (ServerSocket socket = new ServerSocket(0)) {
            webPort = socket.getLocalPort();
        }
        Path config = runFolder.toPath().resolve("plugins/BadBans/config.yml");
        Files.createDirectories(config.getParent());
        String text = Files.readString(Path.of("target/classes/config.yml"))
                .replace("  host: 0.0.0.0", "  host: 127.0.0.1")
                .replace("  port: 8088", "  port: " + webPort)
                .replace("token: change-me", "token: t0ken")
                .replace("allow-mojang-uuid-lookup: true", "allow-mojang-uuid-lookup: false")
                .replace("required-plugin: LuckPerms", "required-plugin: ''")
                .replace("file-delete-delay-ticks: 40", "file-delete-delay-ticks: 2");
        Files.writeString(config, text, StandardCharsets.UTF_8);
        server = new ConsoleServer(runFolder, new File("target/classes"));
        server.start();
    }

    /** Runs console lines; later expectations look at the output from the first of them on. */
    List<String> run(String... lines) {
        mark = server.output().size();
        List<String> out = null;
        for (String line : lines) {
            out = server.run(line);
        }
        return out;
    }

    /** Waits for a line since the last run(...) that contains the text, and returns it. */
    String expect(String text) {
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            List<String> output = server.output();
            for (String line : output.subList(Math.min(mark, output.size()), output.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No line with \"" + text + "\" since line " + mark + ":\n" + String.join("\n", output));
            }
            sleep(20);
        }
    }

    void expectNone(String text) {
        assertTrue(server.output().stream().noneMatch(line -> line.contains(text)), "unexpected line with " + text);
    }

    /** Edits a file under plugins/BadBans and reloads the plug-in from the console. */
    void editAndReload(String file, String from, String to) throws IOException {
        Path path = runFolder.toPath().resolve("plugins/BadBans/" + file);
        Files.writeString(path, Files.readString(path).replace(from, to));
        run("/badbans reload");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}

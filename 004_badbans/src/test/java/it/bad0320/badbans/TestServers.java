package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.ConsoleServer;

/**
 * Starts the plug-in from target/classes in the stand-in server, with a config.yml written first:
 * the web page on 127.0.0.1 with a token and a free port, no profile lookup on the internet, and
 * the rank-reset commands not tied to a plug-in. A test class that extends it gets one such server.
 */
abstract class TestServers {
  @TempDir
  static Path run;
  static ConsoleServer server;
  static int webPort;

  @BeforeAll
  static void startServer() throws IOException {
    webPort = freePort();
    server = start(run, webPort);
    server.await("Done: 22 commands", 10_000L);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  static ConsoleServer start(Path run, int webPort) throws IOException {
    Path data = run.resolve("plugins/BadBans");
    Files.createDirectories(data);
    String config = Files.readString(Path.of("target/classes/config.yml"));
    Map<String, String> changes = Map.of(
        "host: 0.0.0.0", "host: 127.0.0.1",
        "port: 8088", "port: " + webPort,
        "token: change-me", "token: s3cret",
        "allow-mojang-uuid-lookup: true", "allow-mojang-uuid-lookup: false",
        "required-plugin: LuckPerms", "required-plugin: ''");
    for (Map.Entry<String, String> change : changes.entrySet()) {
      assertTrue(config.contains(change.getKey()), change.getKey());
      config = config.replace(change.getKey(), change.getValue());
    }
    Files.writeString(data.resolve("config.yml"), config);
    ConsoleServer server = new ConsoleServer(run.toFile(), Path.of("target/classes").toFile());
    server.start();
    return server;
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Runs the console lines one after another and returns what they printed while running. */
  static String run(ConsoleServer server, String... lines) {
    StringBuilder out = new StringBuilder();
    for (String line : lines) {
      List<String> printed = server.run(line);
      printed.forEach(printedLine -> out.append(printedLine).append('\n'));
    }
    return out.toString();
  }

  /** Waits until at least count output lines contain the text. */
  static void awaitCount(ConsoleServer server, String text, int count) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000L;
    while (server.output().stream().filter(line -> line.contains(text)).count() < count) {
      assertTrue(System.currentTimeMillis() < end, () -> count + "x \"" + text + "\" not seen in:\n" + String.join("\n", server.output()));
      Thread.sleep(20L);
    }
  }

  /** The output lines after the first one that contains the marker, as one text. */
  static String after(ConsoleServer server, String marker) {
    List<String> output = server.output();
    for (int i = 0; i < output.size(); i++) {
      if (output.get(i).contains(marker)) {
        return String.join("\n", output.subList(i + 1, output.size()));
      }
    }
    return "";
  }
}

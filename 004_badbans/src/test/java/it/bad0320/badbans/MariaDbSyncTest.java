/*
 * Runs the plug-in against MariaDB on port 3306 and Redis on port 6379, with a config.yml written
 * by writeConfig before each server starts. One test stores and reads a ban. Another starts a
 * second server in a child JVM with the same database and its own server-id, and checks that a
 * mute issued on the first blocks chat on the second. The third points at port 1 to force the
 * SQLite fallback. These tests share a database that persists between runs, so names carry a
 * random suffix.
 */
package it.bad0320.badbans;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.ConsoleServer;

/** MariaDB storage and Redis sync, against the MariaDB and Redis that .ci/run makes sure of. */
class MariaDbSyncTest {
  /**
   * The suffix lies between 100000 and 999999, so rows left by earlier runs are unlikely to match
   * this run's player.
   */
  private static final String NAME = "Db" + ThreadLocalRandom.current().nextInt(100000, 999999);

  static void writeConfig(Path run, int mariaDbPort, String serverId) throws Exception {
    Path data = Files.createDirectories(run.resolve("plugins/BadBans"));
    // The web interface is disabled so that two servers do not compete for one port, and online
    // profile lookups are off.
    Files.writeString(data.resolve("config.yml"), "server-id: " + serverId + "\n"
        + "storage:\n  mariadb:\n    enabled: true\n    host: 127.0.0.1\n    port: " + mariaDbPort + "\n"
        + "    database: test\n    username: root\n    password: ''\n    connection-timeout-ms: 2000\n"
        + "redis:\n  enabled: true\n  host: 127.0.0.1\n  port: 6379\n"
        + "punishments:\n  allow-mojang-uuid-lookup: false\n"
        + "web:\n  enabled: false\n");
  }

  static ConsoleServer start(Path run, int mariaDbPort, String serverId) throws Exception {
    writeConfig(run, mariaDbPort, serverId);
    // Loads the plug-in from the compiled classes.
    ConsoleServer server = new ConsoleServer(run.toFile(), new File("target/classes"));
    server.start();
    return server;
  }

  @Test
  void banAndHistoryOnMariaDb(@TempDir Path run) throws Exception {
    ConsoleServer server = start(run, 3306, "db-1");
    try {
      server.await("Backend=MARIADB, multi-server=true", 10000);
      server.run("join " + NAME + " 10.9.0.1");
      server.run("/ban " + NAME + " stored in mariadb");
      server.await("[kick " + NAME + "] §cYou are banned", 10000);
      server.run("/history " + NAME);
      server.await("§7reason: §fstored in mariadb", 10000);
    } finally {
      server.stop();
    }
  }

  @Test
  void muteOnOneServerBlocksChatOnTheOther(@TempDir Path first, @TempDir Path second) throws Exception {
    String name = NAME + "m";
    writeConfig(second, 3306, "db-2");
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    // The child JVM runs ConsoleServer's main method with the same class path, taking the data
    // folder and the plug-in classes as arguments.
    Process other = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        ConsoleServer.class.getName(), second.toString(), new File("target/classes").getAbsolutePath())
        .redirectErrorStream(true).start();
    List<String> otherOutput = new ArrayList<>();
    // Collects the child's lines and wakes await(); the loop ends when the child's output closes.
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          synchronized (otherOutput) {
            otherOutput.add(line);
            otherOutput.notifyAll();
          }
        }
      } catch (Exception ignored) {
        // The process ended.
      }
    });
    reader.start();
    ConsoleServer server = start(first, 3306, "db-1");
    // Autoflush is on, so each println reaches the child at once.
    try (PrintWriter toOther = new PrintWriter(other.getOutputStream(), true, StandardCharsets.UTF_8)) {
      await(otherOutput, "Backend=MARIADB, multi-server=true");
      toOther.println("join " + name + " 10.9.0.2");
      await(otherOutput, name + " joined the game");
      // Without this pause, the mute could be looked up before the player's login record exists.
      Thread.sleep(1500); // the login row reaches MariaDB after the join line

      server.run("/mute " + name + " crosses servers");
      server.await("Applied §fmute §ato §f" + name, 10000);
      // Gives the Redis message time to reach the second server before Mia... before the muted
      // player chats.
      toOther.println("sleep 1000");
      toOther.println("chat " + name + " hello");
      await(otherOutput, "[to " + name + "] §cYou are muted");
      // Asks the child to shut down normally; destroy() in the finally block covers a failed test.
      toOther.println("stop");
    } finally {
      server.stop();
      other.destroy();
    }
  }

  @Test
  void unreachableMariaDbFallsBackToSqlite(@TempDir Path run) throws Exception {
    // Nothing is expected to listen on port 1, so the MariaDB connection fails within the
    // configured 2000 ms.
    ConsoleServer server = start(run, 1, "db-1");
    try {
      server.await("MariaDB unavailable. Falling back to SQLite and disabling multi-server sync.", 10000);
      server.await("Backend=SQLITE, multi-server=false", 10000);
    } finally {
      server.stop();
    }
  }

  private static void await(List<String> output, String contains) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    synchronized (output) {
      while (output.stream().noneMatch(line -> line.contains(contains))) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new AssertionError("The second server printed no \"" + contains + "\":\n" + String.join("\n", output));
        }
        // wait() releases the list's monitor so the reader can add lines. The loop checks again
        // after every wake-up until the 20-second deadline.
        output.wait(left);
      }
    }
  }
}

/*
 * Checks the start-up log lines, the files created, and the open web port. After stop, it checks
 * that the port is closed and that the SQLite write-ahead log has been folded back. A second test
 * checks the log lines in which the Paper loader reports each runtime library.
 */
package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 15: enable, the Paper loader's libraries, and stop. */
class StartStopTest extends TestServers {
  @Test
  void enableWritesFilesOpensSqliteRegistersCommandsStartsWebAndStopClosesAll() throws IOException {
    // After this wait, the other start-up lines are already printed, so the awaits below use a
    // limit of 0.
    server.await("Done: 22 commands", 10_000L);
    server.await("Using SQLite storage.", 0L);
    server.await("Multi-server sync disabled because the active storage backend is not MariaDB.", 0L);
    server.await("BadBans web interface started on http://127.0.0.1:" + webPort + "/", 0L);
    Path data = run.resolve("plugins/BadBans");
    assertTrue(Files.exists(data.resolve("messages.yml")) && Files.exists(data.resolve("badbans.db")));
    // Connecting succeeds only if the web interface is listening.
    new Socket("127.0.0.1", webPort).close();

    server.stop();
    server.await("Disabling BadBans v1.0.0", 0L);
    // Once stopped, the connection is refused and throws IOException.
    assertThrows(IOException.class, () -> new Socket("127.0.0.1", webPort).close());
    // The pool closed its last SQLite connection, which folds the write-ahead log back in.
    assertFalse(Files.exists(data.resolve("badbans.db-wal")));
  }

  @Test
  void paperLoaderAsksForTheRuntimeLibraries() {
    for (String library : new String[] {"com.zaxxer:HikariCP:6.2.1", "org.mariadb.jdbc:mariadb-java-client:3.5.1",
        "org.xerial:sqlite-jdbc:3.47.2.0", "redis.clients:jedis:5.2.0", "com.google.code.gson:gson:2.11.0"}) {
      server.await("Library " + library + ": on the server class path", 10_000L);
    }
  }
}

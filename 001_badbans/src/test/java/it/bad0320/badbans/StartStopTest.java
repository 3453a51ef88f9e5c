/*
 * Starts the plug-in in a console server through TestServer and waits for log lines naming each
 * library, SQLite storage, the web address on the chosen port and the command count. It then
 * checks the data files exist and that the web port accepts a connection, stops the server and
 * checks the port now refuses.
 */
package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 and 15: the server checks plugin.yml's libraries, the plug-in writes its files, opens
 * SQLite, binds the 22 commands and the web page, and closes them on stop.
 */
class StartStopTest {
    @TempDir
    File runFolder;

    @Test
    void startWritesFilesBindsCommandsAndWebAndStopClosesThem() throws Exception {
        TestServer s = new TestServer(runFolder);
        for (String library : new String[] {"com.zaxxer:HikariCP:6.2.1", "org.mariadb.jdbc:mariadb-java-client:3.5.1",
                "org.xerial:sqlite-jdbc:3.47.2.0", "redis.clients:jedis:5.2.0", "com.google.code.gson:gson:2.11.0"}) {
            s.expect("[Server] INFO Library " + library + ": on the server class path");
        }
        s.expect("[BadBans] INFO Using SQLite storage.");
        s.expect("[BadBans] INFO BadBans web interface started on http://127.0.0.1:" + s.webPort + "/");
        s.expect("[Server] INFO Done: 22 commands");
        // expectNone does not wait; it scans only the output that already exists.
        s.expectNone("Command not declared in plugin.yml");
        for (String file : new String[] {"config.yml", "messages.yml", "badbans.db"}) {
            assertTrue(new File(runFolder, "plugins/BadBans/" + file).isFile(), file);
        }
        new Socket("localhost", s.webPort).close();

        // No run(...) has moved the mark, so expect searches the whole output. Waiting for the
        // disable line gives stop time to close the web listener before the port is probed.
        s.server.stop();
        s.expect("[Server] INFO Disabling BadBans v1.0.0");
        assertThrows(IOException.class, () -> new Socket("localhost", s.webPort).close());
    }
}

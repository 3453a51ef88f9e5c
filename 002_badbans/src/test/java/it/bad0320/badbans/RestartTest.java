/*
 * Each test method gets a fresh run folder and starts its own console servers. A second server on
 * the same folder can therefore prove what the first saved. The tests check that stop keeps every
 * record for the next start, that changes made during a background save still reach the file, and
 * that loading copes with a hand-written file holding an unknown type, a cut-off tail and an
 * address history of foreign format.
 */
package it.bad0320.badbans;

import static it.bad0320.badbans.ConsoleTest.count;
import static it.bad0320.badbans.ConsoleTest.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.ConsoleServer;

/**
 * Job 1, start and stop, and the flat files: what one run writes the next run reads back.
 */
class RestartTest {
    /**
     * Not static, so JUnit gives each test method its own folder.
     */
    @TempDir
    File run;

    /**
     * Each call starts a new server on the same folder, which reads back what earlier servers
     * saved there.
     */
    ConsoleServer start() {
        ConsoleServer server = new ConsoleServer(run, new File("target/classes"));
        server.start();
        return server;
    }

    static List<String> run(ConsoleServer server, String... lines) {
        List<String> out = new ArrayList<String>();
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    @Test
    void startWritesConfigAndCommandsAndStopKeepsEveryRecordForTheNextStart() {
        ConsoleServer first = start();
        first.await("BadBans Legacy enabled for Minecraft legacy.", 5000);
        first.await("Done: 22 commands", 5000);
        assertTrue(new File(run, "plugins/BadBans/config.yml").isFile());
        // Cal ends with a lifted mute and a kick in his history, and his rejoin gives him two
        // logins on 10.1.0.3.
        run(first, "join Bob 10.1.0.1", "join Ivy 10.1.0.2", "join Cal 10.1.0.3", "/tempban Bob 1d grief", "/ipban Ivy",
                "/mute Cal", "/unmute Cal", "/kick Cal noisy", "join Cal 10.1.0.3");
        first.stop();
        first.await("Disabling BadBans", 5000);
        assertTrue(new File(run, "plugins/BadBans/punishments.dat").isFile());
        assertTrue(new File(run, "plugins/BadBans/ip-history.dat").isFile());

        ConsoleServer second = start();
        // Bob joins from a new address and is still refused, because the ban follows his account.
        // Ivy is refused by the IP ban on her old address.
        List<String> out = run(second, "join Bob 10.1.0.9", "join Ivy 10.1.0.2", "/check Bob", "/history Cal", "/iphistory Cal");
        has(out, "[login refused] Bob: §cYou are banned.", "[login refused] Ivy: §cYou are IP banned.", "§7reason: §fgrief",
                "§cmute §7INACTIVE", "§ckick §7INACTIVE", "§fCal §710.1.0.3", "§7logins: §f2");
        assertEquals(0, count(out, "expires: §fPermanent §8"), out.toString());
        second.stop();
    }

    @Test
    void aChangeMadeWhileABackgroundSaveRunsIsSavedToo() throws Exception {
        ConsoleServer server = start();
        server.await("Done: 22 commands", 5000);
        File file = new File(run, "plugins/BadBans/punishments.dat");
        // Each round adds 50 new IP bans to those already saved, so the saved count must reach 50,
        // 100 and then 150.
        for (int round = 1; round <= 3; round++) {
            for (int i = 1; i <= 50; i++) server.run("/ipban 10." + round + "." + i + ".1");
            long end = System.currentTimeMillis() + 3000;
            while (saved(file) < 50 * round && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals(50 * round, saved(file));
        }
        server.stop();
    }

    /**
     * Skips the first int and returns the second, the record count, or 0 before any file exists.
     */
    static int saved(File file) throws IOException {
        if (!file.isFile()) return 0;
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readInt();
            return in.readInt();
        } finally {
            in.close();
        }
    }

    @Test
    void loadSkipsAnUnknownTypeKeepsRecordsBeforeACutIgnoresAForeignFileAndExpiredBansLetPlayersIn() throws IOException {
        File folder = new File(run, "plugins/BadBans");
        folder.mkdirs();
        long now = System.currentTimeMillis();
        // The count says four records, but only three whole ones and a lone id follow, so the
        // reader runs out partway through the fourth.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "punishments.dat")))) {
            out.writeInt(0x42425032);
            out.writeInt(4);
            // This ban expired an hour ago, so Old may join, and his history shows it as inactive.
            record(out, "BAN", "#OLDX0001", "Old", now - 7_200_000L, now - 3_600_000L);
            // An unknown type is expected to be skipped with a warning while later records still
            // load.
            record(out, "FREEZE", "#ODDX0002", "Odd", now - 2_000L, 0L);
            // Expiry 0 makes this ban permanent, so Tia is refused.
            record(out, "BAN", "#TIAX0003", "Tia", now - 1_000L, 0L);
            out.writeUTF("#CUTX0004");
        }
        // A header the reader does not accept must be ignored rather than reported as a load
        // failure.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "ip-history.dat")))) {
            out.writeInt(0x12345678);
            out.writeInt(1);
        }
        ConsoleServer server = start();
        run(server, "join Old 10.1.1.1", "join Tia 10.1.1.2", "/history Old");
        has(server.output(), "Skipping punishment #ODDX0002 of unknown type FREEZE.", "Punishment database is truncated",
                "Old joined the game", "[login refused] Tia: §cYou are banned.",
                "§f#OLDX0001 §cban §7INACTIVE");
        assertEquals(0, count(server.output(), "Unable to load"), server.output().toString());
        server.stop();
    }

    /**
     * Writes the fields in the Punishment constructor's order. A true flag comes before each
     * optional value that is written, and a lone false stands for a missing one. The UUID is the
     * offline-mode UUID derived from the name, so it matches the player who joins under that name.
     */
    static void record(DataOutputStream out, String type, String id, String name, long created, long expires) throws IOException {
        out.writeUTF(id);
        out.writeUTF(type);
        out.writeBoolean(true);
        out.writeUTF(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        out.writeBoolean(true);
        out.writeUTF(name);
        out.writeBoolean(false);
        out.writeUTF("old grief");
        out.writeBoolean(false);
        out.writeUTF("Console");
        out.writeLong(created);
        out.writeLong(expires);
        out.writeBoolean(true);
        out.writeLong(0L);
        out.writeBoolean(false);
        out.writeBoolean(false);
    }
}

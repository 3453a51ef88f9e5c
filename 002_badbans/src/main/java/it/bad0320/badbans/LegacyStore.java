/*
 * Keeps punishments and per-account IP login history in two in-memory lists and persists them to
 * two binary files in the plugin data folder. One read-write lock guards both lists: lookups copy
 * matches out under the read lock and sort them newest first, and changes happen under the write
 * lock. Each change that alters data calls queueSave, which coalesces requests onto a single
 * background writer. saveNow snapshots the lists and writes each file through a temp file that is
 * then moved over the target. load must run first to fill the lists from disk, and close stops the
 * writer and performs a final save.
 */
package it.bad0320.badbans;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.plugin.java.JavaPlugin;

public final class LegacyStore implements AutoCloseable {

    /**
     * Written as the first int of each file; on load a different value makes the reader return at
     * once with nothing loaded from that file.
     */
    private static final int PUNISHMENT_MAGIC = 0x42425032; // BBP2
    private static final int IP_MAGIC = 0x42424932; // BBI2

    private final JavaPlugin plugin;
    private final File punishmentsFile;
    private final File ipsFile;

    /**
     * Mutable Punishment objects, kept in insertion order and never deduplicated; every access
     * goes through lock.
     */
    private final List<Punishment> punishments = new ArrayList<>();
    /**
     * At most one record per uuid and normalized IP pair is added by recordLogin, which updates an
     * existing pair in place rather than adding a second record.
     */
    private final List<IpRecord> ipRecords = new ArrayList<>();

    /**
     * Guards both lists together, so one write lock covers changes that touch punishments and IP
     * records alike, as wipeBadBans does.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * A single thread, so background saves never overlap and run in the order they were queued.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final AtomicBoolean saveQueued = new AtomicBoolean(false);

    /**
     * Volatile because close sets it on one thread while queueSave reads it on whichever thread
     * made a change.
     */
    private volatile boolean closed;

    /**
     * Only builds the two file paths; no disk access happens until load or a save.
     */
    public LegacyStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.punishmentsFile = new File(plugin.getDataFolder(), "punishments.dat");
        this.ipsFile = new File(plugin.getDataFolder(), "ip-history.dat");
    }

    /**
     * Creates the data folder if it is missing, then reads both files into the lists. Neither
     * loader takes the lock or clears the lists first, so records are appended to whatever the
     * lists already hold.
     */
    public void load() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        loadPunishments();
        loadIps();
    }

    /**
     * Appends without checking the id against existing entries; idExists is the separate check for
     * that.
     */
    public void addPunishment(Punishment punishment) {
        lock.writeLock().lock();
        try {
            punishments.add(punishment);
        } finally {
            lock.writeLock().unlock();
        }
        queueSave();
    }

    /**
     * Compares ids case-insensitively, so "AB12" and "ab12" count as the same id.
     */
    public boolean idExists(String id) {
        lock.readLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (punishment.id().equalsIgnoreCase(id)) return true;
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the current punishment of the given type with the greatest createdAt for this
     * account, or null. Because the comparison is a strict >, on equal createdAt the entry
     * earliest in the list wins.
     */
    public Punishment activeAccount(UUID uuid, PunishmentType type, long now) {
        if (uuid == null) return null;
        lock.readLock().lock();
        try {
            Punishment best = null;
            for (Punishment punishment : punishments) {
                if (punishment.type() != type || !punishment.current(now)) continue;
                if (!uuid.equals(punishment.targetUuid())) continue;
                if (best == null || punishment.createdAt() > best.createdAt()) best = punishment;
            }
            return best;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Both sides are normalized before comparing, so stored and queried addresses match even if
     * they were written in different forms; an input that normalizes to empty finds nothing.
     */
    public Punishment activeIp(String ip, PunishmentType type, long now) {
        String normalized = Util.normalizeIp(ip);
        if (normalized.isEmpty()) return null;
        lock.readLock().lock();
        try {
            Punishment best = null;
            for (Punishment punishment : punishments) {
                if (punishment.type() != type || !punishment.current(now)) continue;
                if (!normalized.equals(Util.normalizeIp(punishment.targetIp()))) continue;
                if (best == null || punishment.createdAt() > best.createdAt()) best = punishment;
            }
            return best;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Collects every current punishment of any type that targets the account, plus those of IP
     * types whose target IP matches. A null uuid disables the account test, and an empty
     * normalized IP disables the IP test.
     */
    public List<Punishment> activeFor(UUID uuid, String ip, long now) {
        String normalizedIp = Util.normalizeIp(ip);
        List<Punishment> output = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        lock.readLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (!punishment.current(now)) continue;
                boolean account = uuid != null && uuid.equals(punishment.targetUuid());
                boolean ipMatch = punishment.type().isIp()
                        && !normalizedIp.isEmpty()
                        && normalizedIp.equals(Util.normalizeIp(punishment.targetIp()));
                // A punishment that matches both by account and by IP is added only once; the
                // HashSet compares ids exactly, so case matters here.
                if ((account || ipMatch) && ids.add(punishment.id())) output.add(punishment);
            }
        } finally {
            lock.readLock().unlock();
        }
        // Sorting happens after the lock is released because output is a private list that no
        // other thread can see.
        sortPunishments(output);
        return output;
    }

    /**
     * Includes removed and expired entries as well; names compare case-insensitively and entries
     * with no name are skipped.
     */
    public List<Punishment> historyName(String name, int limit) {
        List<Punishment> output = new ArrayList<>();
        lock.readLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (punishment.targetName() != null && punishment.targetName().equalsIgnoreCase(name)) {
                    output.add(punishment);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        sortPunishments(output);
        // Sorted newest first, so trim keeps the most recent entries.
        return trim(output, limit);
    }

    /**
     * A null uuid gives an empty mutable list without taking the lock.
     */
    public List<Punishment> historyUuid(UUID uuid, int limit) {
        List<Punishment> output = new ArrayList<>();
        if (uuid == null) return output;
        lock.readLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (uuid.equals(punishment.targetUuid())) output.add(punishment);
            }
        } finally {
            lock.readLock().unlock();
        }
        sortPunishments(output);
        return trim(output, limit);
    }

    /**
     * Matches on normalized IP across every type and state, active or not.
     */
    public List<Punishment> historyIp(String ip, int limit) {
        String normalized = Util.normalizeIp(ip);
        List<Punishment> output = new ArrayList<>();
        lock.readLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (normalized.equals(Util.normalizeIp(punishment.targetIp()))) output.add(punishment);
            }
        } finally {
            lock.readLock().unlock();
        }
        sortPunishments(output);
        return trim(output, limit);
    }

    /**
     * Filters on active() rather than current(now), so entries whose active flag is still set are
     * removed even if current(now) would reject them. Returns how many entries were marked.
     */
    public int removeAccount(UUID uuid, PunishmentType type, long now, String staff) {
        if (uuid == null) return 0;
        int count = 0;
        lock.writeLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (!punishment.active() || punishment.type() != type || !uuid.equals(punishment.targetUuid())) continue;
                // Entries are marked removed in place rather than deleted, so history lookups
                // still return them.
                punishment.remove(now, staff, "Removed by " + staff);
                count++;
            }
        } finally {
            lock.writeLock().unlock();
        }
        // A save is queued only when something changed, so a call that matches nothing writes
        // nothing.
        if (count > 0) queueSave();
        return count;
    }

    /**
     * Input addresses are normalized and blank ones dropped before the lock is taken, keeping that
     * work out of the write-locked section. For example, an input of two addresses that normalize
     * to the same value yields a set of one.
     */
    public int removeIps(Set<String> ips, PunishmentType type, long now, String staff) {
        if (ips == null || ips.isEmpty()) return 0;
        Set<String> normalized = new HashSet<>();
        for (String ip : ips) {
            String value = Util.normalizeIp(ip);
            if (!value.isEmpty()) normalized.add(value);
        }
        int count = 0;
        lock.writeLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (!punishment.active() || punishment.type() != type) continue;
                String targetIp = Util.normalizeIp(punishment.targetIp());
                if (!normalized.contains(targetIp)) continue;
                punishment.remove(now, staff, "Removed by " + staff);
                count++;
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (count > 0) queueSave();
        return count;
    }

    /**
     * A null idOrAll or "all" in any case removes every active warning of the account. Otherwise,
     * active warnings whose id starts with the text, case-insensitively, are removed; "ab" matches
     * "AB12" and "ab99". An empty string therefore matches every id.
     */
    public int removeWarning(UUID uuid, String idOrAll, long now, String staff) {
        if (uuid == null) return 0;
        boolean all = idOrAll == null || idOrAll.equalsIgnoreCase("all");
        String expected = idOrAll == null ? "" : idOrAll.toLowerCase(Locale.ROOT);
        int count = 0;
        lock.writeLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (!punishment.active() || punishment.type() != PunishmentType.WARN) continue;
                if (!uuid.equals(punishment.targetUuid())) continue;
                if (!all && !punishment.id().toLowerCase(Locale.ROOT).startsWith(expected)) continue;
                punishment.remove(now, staff, "Unwarn by " + staff);
                count++;
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (count > 0) queueSave();
        return count;
    }

    /**
     * Removes every active punishment issued by staffName (compared case-insensitively) with
     * createdAt at or after since. With since 1000, an entry created at 1000 is removed and one
     * created at 999 is kept.
     */
    public int rollback(String staffName, long since, long now, String actor) {
        int count = 0;
        lock.writeLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (!punishment.active()) continue;
                if (!punishment.staffName().equalsIgnoreCase(staffName)) continue;
                if (punishment.createdAt() < since) continue;
                punishment.remove(now, actor, "Rollback by " + actor);
                count++;
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (count > 0) queueSave();
        return count;
    }

    /**
     * Counts only warnings for which current(now) holds, so warnings that current rejects at this
     * time are not counted.
     */
    public int activeWarnings(UUID uuid, long now) {
        int count = 0;
        lock.readLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (punishment.type() != PunishmentType.WARN) continue;
                if (uuid == null || !uuid.equals(punishment.targetUuid())) continue;
                if (punishment.current(now)) count++;
            }
        } finally {
            lock.readLock().unlock();
        }
        return count;
    }

    /**
     * Stores the IP normalized, so accountsByIp and the other IP lookups can compare directly
     * against record.ip().
     */
    public void recordLogin(UUID uuid, String name, String ip, long now) {
        if (uuid == null || name == null || ip == null) return;
        String normalized = Util.normalizeIp(ip);
        if (normalized.isEmpty()) return;
        lock.writeLock().lock();
        try {
            for (IpRecord record : ipRecords) {
                if (uuid.equals(record.uuid()) && normalized.equals(record.ip())) {
                    // Updates the existing uuid and IP pair in place; returning here still
                    // releases the lock through finally.
                    record.seen(name, now);
                    queueSave();
                    return;
                }
            }
            // A first sighting starts with firstSeen and lastSeen both equal to now and a login
            // count of 1.
            ipRecords.add(new IpRecord(uuid, name, normalized, now, now, 1));
        } finally {
            lock.writeLock().unlock();
        }
        queueSave();
    }

    /**
     * Resolves through the record with the latest lastSeen for that name, so if a name has been
     * used by more than one uuid, the most recent one wins.
     */
    public UUID uuidByName(String name) {
        IpRecord record = latestByName(name);
        return record == null ? null : record.uuid();
    }

    public String latestIpByName(String name) {
        IpRecord record = latestByName(name);
        return record == null ? null : record.ip();
    }

    public String latestNameByUuid(UUID uuid) {
        IpRecord record = latestByUuid(uuid);
        return record == null ? null : record.name();
    }

    /**
     * Returns copies ordered by lastSeen, newest first, so callers cannot change stored records.
     */
    public List<IpRecord> ipsByUuid(UUID uuid) {
        List<IpRecord> output = new ArrayList<>();
        if (uuid == null) return output;
        lock.readLock().lock();
        try {
            for (IpRecord record : ipRecords) {
                if (uuid.equals(record.uuid())) output.add(copy(record));
            }
        } finally {
            lock.readLock().unlock();
        }
        sortIps(output);
        return output;
    }

    /**
     * Only the query is normalized here, because stored records already hold normalized addresses.
     */
    public List<IpRecord> accountsByIp(String ip) {
        String normalized = Util.normalizeIp(ip);
        List<IpRecord> output = new ArrayList<>();
        lock.readLock().lock();
        try {
            for (IpRecord record : ipRecords) {
                if (normalized.equals(record.ip())) output.add(copy(record));
            }
        } finally {
            lock.readLock().unlock();
        }
        sortIps(output);
        return output;
    }

    /**
     * Merges, in order, all IPs seen for the uuid that the name resolves to, the name's latest IP,
     * and the targets of active punishments of the given type against that name. The LinkedHashSet
     * drops duplicates while keeping that order. Each step takes the read lock separately, so the
     * result is not one atomic view.
     */
    public Set<String> allKnownIpsForName(String name, PunishmentType type) {
        LinkedHashSet<String> output = new LinkedHashSet<>();
        UUID uuid = uuidByName(name);
        if (uuid != null) {
            for (IpRecord record : ipsByUuid(uuid)) output.add(record.ip());
        }
        String latest = latestIpByName(name);
        if (latest != null) output.add(latest);
        lock.readLock().lock();
        try {
            for (Punishment punishment : punishments) {
                if (punishment.type() == type
                        && punishment.active()
                        && punishment.targetName() != null
                        && punishment.targetName().equalsIgnoreCase(name)
                        && punishment.targetIp() != null) {
                    output.add(Util.normalizeIp(punishment.targetIp()));
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        // Drops the empty string, which a punishment target can add when its IP normalizes to
        // empty.
        output.remove("");
        return output;
    }

    /**
     * Permanently deletes, rather than marks, every punishment and IP record matching the uuid or
     * the case-insensitive name. The returned count adds both lists together: for example, 2
     * punishments and 3 IP records give 5.
     */
    public int wipeBadBans(UUID uuid, String name) {
        int count = 0;
        lock.writeLock().lock();
        try {
            // Walks backwards so that removing index i does not shift any element still to be
            // visited.
            for (int i = punishments.size() - 1; i >= 0; i--) {
                Punishment punishment = punishments.get(i);
                boolean match = (uuid != null && uuid.equals(punishment.targetUuid()))
                        || (name != null && punishment.targetName() != null && punishment.targetName().equalsIgnoreCase(name));
                if (match) {
                    punishments.remove(i);
                    count++;
                }
            }
            for (int i = ipRecords.size() - 1; i >= 0; i--) {
                IpRecord record = ipRecords.get(i);
                boolean match = (uuid != null && uuid.equals(record.uuid()))
                        || (name != null && record.name().equalsIgnoreCase(name));
                if (match) {
                    ipRecords.remove(i);
                    count++;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        if (count > 0) queueSave();
        return count;
    }

    /**
     * Returns a copy of the record for this name with the greatest lastSeen, so the caller never
     * holds a stored record that recordLogin may update.
     */
    private IpRecord latestByName(String name) {
        IpRecord best = null;
        lock.readLock().lock();
        try {
            for (IpRecord record : ipRecords) {
                if (!record.name().equalsIgnoreCase(name)) continue;
                if (best == null || record.lastSeen() > best.lastSeen()) best = record;
            }
            return best == null ? null : copy(best);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same selection as latestByName, but keyed on uuid.
     */
    private IpRecord latestByUuid(UUID uuid) {
        IpRecord best = null;
        lock.readLock().lock();
        try {
            for (IpRecord record : ipRecords) {
                if (!uuid.equals(record.uuid())) continue;
                if (best == null || record.lastSeen() > best.lastSeen()) best = record;
            }
            return best == null ? null : copy(best);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Saves are coalesced: while one is queued, saveQueued stays true and further calls return
     * without adding a task. The flag is cleared as the task starts, before saveNow copies the
     * lists, so a change made while a save runs queues another, and a failed save still lets the
     * next change queue one. Nothing here takes the lock, so calling it while holding the write
     * lock cannot block.
     */
    private void queueSave() {
        if (closed) return;
        if (!saveQueued.compareAndSet(false, true)) return;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                saveQueued.set(false);
                saveNow();
            }
        });
    }

    /**
     * Takes a snapshot under the read lock, then does the disk writes with no lock held, so
     * changes are not blocked during I/O. It runs on the writer thread for queued saves and on the
     * caller's thread from close.
     */
    public void saveNow() {
        List<Punishment> punishSnapshot = new ArrayList<>();
        List<IpRecord> ipSnapshot = new ArrayList<>();
        lock.readLock().lock();
        try {
            // The new list holds the same Punishment objects as the stored list, while IP records
            // are copied one by one below.
            punishSnapshot.addAll(punishments);
            for (IpRecord record : ipRecords) ipSnapshot.add(copy(record));
        } finally {
            lock.readLock().unlock();
        }
        try {
            // If writing the punishments fails, writeIps is skipped for this save and only a
            // warning is logged.
            writePunishments(punishSnapshot);
            writeIps(ipSnapshot);
        } catch (IOException exception) {
            plugin.getLogger().warning("Unable to save BadBans data: " + exception.getMessage());
        }
    }

    /**
     * A wrong magic value returns silently with nothing loaded. On EOF, records read before the
     * cut stay in the list and only a warning is logged. A record of an unknown type is skipped
     * with a warning. Any other failure also keeps the records added so far.
     */
    private void loadPunishments() {
        if (!punishmentsFile.isFile()) return;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(punishmentsFile)))) {
            int magic = input.readInt();
            if (magic != PUNISHMENT_MAGIC) return;
            // The declared count drives the loop; a file shorter than the count ends in
            // EOFException.
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                String id = input.readUTF();
                String typeName = input.readUTF();
                UUID targetUuid = readUuid(input);
                String targetName = readNullable(input);
                String targetIp = readNullable(input);
                String reason = input.readUTF();
                UUID staffUuid = readUuid(input);
                String staffName = input.readUTF();
                long createdAt = input.readLong();
                long expiresAt = input.readLong();
                boolean active = input.readBoolean();
                long removedAt = input.readLong();
                String removedBy = readNullable(input);
                String removalReason = readNullable(input);
                // A type this version does not know skips only its own record: its fields are read
                // first, so the next record starts in step.
                PunishmentType type;
                try {
                    type = PunishmentType.valueOf(typeName);
                } catch (IllegalArgumentException unknown) {
                    plugin.getLogger().warning("Skipping punishment " + id + " of unknown type " + typeName + ".");
                    continue;
                }
                punishments.add(new Punishment(id, type, targetUuid, targetName, targetIp, reason, staffUuid, staffName,
                        createdAt, expiresAt, active, removedAt, removedBy, removalReason));
            }
        } catch (EOFException ignored) {
            plugin.getLogger().warning("Punishment database is truncated; loaded records may be incomplete.");
        } catch (Exception exception) {
            plugin.getLogger().warning("Unable to load punishment database: " + exception.getMessage());
        }
    }

    /**
     * A wrong magic value returns with nothing loaded. Any failure, including end of file, keeps
     * the records read so far and logs a single warning.
     */
    private void loadIps() {
        if (!ipsFile.isFile()) return;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(ipsFile)))) {
            int magic = input.readInt();
            if (magic != IP_MAGIC) return;
            int count = input.readInt();
            for (int i = 0; i < count; i++) {
                // The uuid has no presence flag in this format, so every IP record must have one.
                UUID uuid = UUID.fromString(input.readUTF());
                String name = input.readUTF();
                String ip = input.readUTF();
                long firstSeen = input.readLong();
                long lastSeen = input.readLong();
                int logins = input.readInt();
                ipRecords.add(new IpRecord(uuid, name, ip, firstSeen, lastSeen, logins));
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Unable to load IP history: " + exception.getMessage());
        }
    }

    /**
     * Field order must match loadPunishments exactly, since the format has no field tags. A null
     * reason is written as "" and a null staffName as "Console", so both read back as non-null.
     */
    private void writePunishments(List<Punishment> snapshot) throws IOException {
        File temp = new File(punishmentsFile.getParentFile(), punishmentsFile.getName() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            output.writeInt(PUNISHMENT_MAGIC);
            output.writeInt(snapshot.size());
            for (Punishment punishment : snapshot) {
                output.writeUTF(punishment.id());
                output.writeUTF(punishment.type().name());
                writeUuid(output, punishment.targetUuid());
                writeNullable(output, punishment.targetName());
                writeNullable(output, punishment.targetIp());
                output.writeUTF(punishment.reason() == null ? "" : punishment.reason());
                writeUuid(output, punishment.staffUuid());
                output.writeUTF(punishment.staffName() == null ? "Console" : punishment.staffName());
                output.writeLong(punishment.createdAt());
                output.writeLong(punishment.expiresAt());
                output.writeBoolean(punishment.active());
                output.writeLong(punishment.removedAt());
                writeNullable(output, punishment.removedBy());
                writeNullable(output, punishment.removalReason());
            }
        }
        // The temp file is fully written and closed by the try block before it replaces the
        // target.
        replace(temp, punishmentsFile);
    }

    private void writeIps(List<IpRecord> snapshot) throws IOException {
        File temp = new File(ipsFile.getParentFile(), ipsFile.getName() + ".tmp");
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            output.writeInt(IP_MAGIC);
            output.writeInt(snapshot.size());
            for (IpRecord record : snapshot) {
                output.writeUTF(record.uuid().toString());
                output.writeUTF(record.name());
                output.writeUTF(record.ip());
                output.writeLong(record.firstSeen());
                output.writeLong(record.lastSeen());
                output.writeInt(record.logins());
            }
        }
        replace(temp, ipsFile);
    }

    /**
     * First tries an atomic replace; if the file system refuses with an IOException, it falls back
     * to a plain replacing move.
     */
    private void replace(File temp, File target) throws IOException {
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes a presence flag and then, only when present, the string, so null survives a round
     * trip; readNullable must read the same way.
     */
    private static void writeNullable(DataOutputStream output, String value) throws IOException {
        output.writeBoolean(value != null);
        if (value != null) output.writeUTF(value);
    }

    private static String readNullable(DataInputStream input) throws IOException {
        return input.readBoolean() ? input.readUTF() : null;
    }

    /**
     * Stores the uuid as its text form behind the same presence flag, so a null uuid reads back as
     * null.
     */
    private static void writeUuid(DataOutputStream output, UUID uuid) throws IOException {
        output.writeBoolean(uuid != null);
        if (uuid != null) output.writeUTF(uuid.toString());
    }

    private static UUID readUuid(DataInputStream input) throws IOException {
        return input.readBoolean() ? UUID.fromString(input.readUTF()) : null;
    }

    /**
     * Builds a new record from the same six fields; used wherever records leave the lock.
     */
    private static IpRecord copy(IpRecord record) {
        return new IpRecord(record.uuid(), record.name(), record.ip(), record.firstSeen(), record.lastSeen(), record.logins());
    }

    /**
     * Orders newest createdAt first. Collections.sort is stable, so entries with equal times keep
     * their list order.
     */
    private static void sortPunishments(List<Punishment> list) {
        Collections.sort(list, new Comparator<Punishment>() {
            @Override
            public int compare(Punishment left, Punishment right) {
                return Long.compare(right.createdAt(), left.createdAt());
            }
        });
    }

    /**
     * Orders by lastSeen, newest first.
     */
    private static void sortIps(List<IpRecord> list) {
        Collections.sort(list, new Comparator<IpRecord>() {
            @Override
            public int compare(IpRecord left, IpRecord right) {
                return Long.compare(right.lastSeen(), left.lastSeen());
            }
        });
    }

    /**
     * A limit of zero or less means no limit. With 12 entries and a limit of 5, it returns a new
     * list holding the first five.
     */
    private static <T> List<T> trim(List<T> list, int limit) {
        if (limit > 0 && list.size() > limit) return new ArrayList<>(list.subList(0, limit));
        return list;
    }

    /**
     * closed is set first, so no new background save can be queued. A save already queued or
     * running on the writer finishes first, then the final save runs on the calling thread, so
     * the newest lists are written last and never by two threads at once.
     */
    @Override
    public void close() {
        closed = true;
        writer.shutdown();
        try {
            // If 30 seconds pass first, awaitTermination returns false and the method carries on
            // regardless.
            writer.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can see it; the final save below still
            // runs.
            Thread.currentThread().interrupt();
        }
        saveNow();
    }
}

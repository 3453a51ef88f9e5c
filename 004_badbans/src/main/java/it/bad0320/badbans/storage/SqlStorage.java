/*
 * Keeps punishments and per-address login history in two SQL tables reached through a Hikari
 * connection pool, on either MariaDB or SQLite. A static factory builds the pool for one backend.
 * initialize() must run first so the tables and indexes exist. Most query and update methods then
 * bind parameters through a StatementBinder lambda and hand the SQL to a private helper that
 * borrows a pooled connection, runs the statement and maps rows. IP addresses go through
 * IpAddresses.normalize before being written or used as a lookup key, so stored and queried forms
 * match. Database failures surface as unchecked IllegalStateException.
 */
package it.bad0320.badbans.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import it.bad0320.badbans.config.ServerConfig;
import it.bad0320.badbans.config.ServerConfig.MariaDbConfig;
import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.PlayerInfo;
import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.util.IpAddresses;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class SqlStorage implements PunishmentStorage {

    private final StorageBackend backend;
    /**
     * Every operation borrows a connection from this pool and returns it when its
     * try-with-resources block ends.
     */
    private final HikariDataSource dataSource;

    /**
     * Instances come only from createMariaDb or createSqlite, so the backend tag always matches
     * the driver behind the pool.
     */
    private SqlStorage(StorageBackend backend, HikariDataSource dataSource) {
        this.backend = backend;
        this.dataSource = dataSource;
    }

    /**
     * Builds the JDBC URL from host, port and database name. Constructing the HikariDataSource
     * starts the pool, so connection problems can surface here as an unchecked exception, which
     * StorageFactory catches.
     */
    public static SqlStorage createMariaDb(ServerConfig config) {
        MariaDbConfig mariaDb = config.getStorage().getMariaDb();
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl("jdbc:mariadb://" + mariaDb.getHost() + ":" + mariaDb.getPort()
                + "/" + mariaDb.getDatabase() + "?useUnicode=true&characterEncoding=utf8&useSSL=false");
        hikari.setUsername(mariaDb.getUsername());
        hikari.setPassword(mariaDb.getPassword());
        // Clamps the pool size to at least one connection; a configured 0 or -3 both become 1.
        hikari.setMaximumPoolSize(Math.max(1, mariaDb.getPoolSize()));
        hikari.setConnectionTimeout(mariaDb.getConnectionTimeoutMs());
        hikari.setPoolName("BadBans-MariaDB");
        // These statement-cache settings are passed through to the JDBC driver as data-source
        // properties.
        hikari.addDataSourceProperty("cachePrepStmts", "true");
        hikari.addDataSourceProperty("prepStmtCacheSize", "250");
        hikari.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        return new SqlStorage(StorageBackend.MARIADB, new HikariDataSource(hikari));
    }

    /**
     * The file path is made absolute, so the URL does not depend on the process working directory.
     */
    public static SqlStorage createSqlite(ServerConfig config) {
        HikariConfig hikari = new HikariConfig();
        String sqliteFile = config.getStorage().getSqlite().getFile().toAbsolutePath().toString();
        hikari.setJdbcUrl("jdbc:sqlite:" + sqliteFile);
        // With a single pooled connection, all SQLite work from any thread goes through one
        // connection, one operation at a time.
        hikari.setMaximumPoolSize(1);
        hikari.setPoolName("BadBans-SQLite");
        return new SqlStorage(StorageBackend.SQLITE, new HikariDataSource(hikari));
    }

    @Override
    public StorageBackend getBackend() {
        return backend;
    }

    /**
     * Uses IF NOT EXISTS throughout, so it can run on every startup against an existing database
     * without failing or touching stored rows.
     */
    @Override
    public void initialize() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // WAL journaling lets reads proceed alongside a write. synchronous=NORMAL lowers the
            // number of disk syncs per commit.
            if (backend == StorageBackend.SQLITE) {
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
            }
            // In this schema expires_at 0 means permanent, which every active-lookup query relies
            // on. Removal is recorded in removed_at, removed_by and removal_reason, while the row
            // itself is kept.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS badbans_punishments (
                        id VARCHAR(36) PRIMARY KEY,
                        type VARCHAR(32) NOT NULL,
                        target_uuid VARCHAR(36),
                        target_name VARCHAR(32),
                        target_ip VARCHAR(64),
                        reason TEXT NOT NULL,
                        staff_uuid VARCHAR(36),
                        staff_name VARCHAR(32) NOT NULL,
                        server VARCHAR(64) NOT NULL,
                        created_at BIGINT NOT NULL,
                        expires_at BIGINT NOT NULL,
                        active BOOLEAN NOT NULL,
                        removed_at BIGINT NOT NULL DEFAULT 0,
                        removed_by VARCHAR(32),
                        removal_reason TEXT
                    )
                    """);
            // These indexes back the lookups by UUID, by IP, by active flag and type, and by staff
            // name with creation time.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_uuid ON badbans_punishments(target_uuid)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip ON badbans_punishments(target_ip)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_active_type ON badbans_punishments(active, type)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_staff ON badbans_punishments(staff_name, created_at)");
            // The (uuid, ip) primary key keeps one row per player per address. recordLogin's
            // upsert uses this key as its conflict target.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS badbans_ip_history (
                        uuid VARCHAR(36) NOT NULL,
                        name VARCHAR(32) NOT NULL,
                        ip VARCHAR(64) NOT NULL,
                        first_seen BIGINT NOT NULL,
                        last_seen BIGINT NOT NULL,
                        login_count INTEGER NOT NULL,
                        PRIMARY KEY(uuid, ip)
                    )
                    """);
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip_history_ip ON badbans_ip_history(ip)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip_history_name ON badbans_ip_history(name)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip_history_last_seen ON badbans_ip_history(last_seen)");
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to initialize database", exception);
        }
    }

    /**
     * Writes all fifteen columns in the order of the placeholder list. A null target or staff UUID
     * stays NULL. An ID that already exists violates the primary key, and that failure comes back
     * as IllegalStateException.
     */
    @Override
    public void addPunishment(PunishmentRecord record) {
        String sql = """
                INSERT INTO badbans_punishments
                (id,type,target_uuid,target_name,target_ip,reason,staff_uuid,staff_name,server,created_at,expires_at,active,removed_at,removed_by,removal_reason)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, record.getPunishmentId());
            statement.setString(2, record.getType().name());
            statement.setString(3, uuidToString(record.getTargetUuid()));
            statement.setString(4, record.getTargetName());
            // The target IP is normalized only when present, so punishments without an address
            // keep a NULL target_ip.
            statement.setString(5, record.getTargetIp() == null ? null : IpAddresses.normalize(record.getTargetIp()));
            statement.setString(6, record.getReason());
            statement.setString(7, uuidToString(record.getStaffUuid()));
            statement.setString(8, record.getStaffName());
            statement.setString(9, record.getServer());
            statement.setLong(10, record.getCreatedAt());
            statement.setLong(11, record.getExpiresAt());
            statement.setBoolean(12, record.getActive());
            statement.setLong(13, record.getRemovedAt());
            statement.setString(14, record.getRemovedBy());
            statement.setString(15, record.getRemovalReason());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to create punishment", exception);
        }
    }

    @Override
    public boolean existsPunishment(String id) {
        // Returns false for a null or blank ID without touching the database.
        if (id == null || id.isBlank()) {
            return false;
        }
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM badbans_punishments WHERE id=? LIMIT 1")) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Punishment ID query failed", exception);
        }
    }

    /**
     * A punishment counts as active when its flag is set and it is either permanent (expires_at 0)
     * or expires strictly after now. For example, expires_at 5000 with now 5000 is not active. Of
     * several matches, the newest by created_at is returned.
     */
    @Override
    public Optional<PunishmentRecord> findActivePunishment(UUID targetUuid, PunishmentType type, long now) {
        if (targetUuid == null) {
            return Optional.empty();
        }
        String sql = """
                SELECT * FROM badbans_punishments
                WHERE target_uuid=? AND type=? AND active=1 AND (expires_at=0 OR expires_at>?)
                ORDER BY created_at DESC LIMIT 1
                """;
        return queryOne(sql, statement -> {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, type.name());
            statement.setLong(3, now);
        });
    }

    /**
     * Same rule as the UUID lookup, but keyed on the normalized target_ip. A null or blank address
     * short-circuits to empty.
     */
    @Override
    public Optional<PunishmentRecord> findActivePunishmentByIp(String ip, PunishmentType type, long now) {
        if (ip == null || ip.isBlank()) {
            return Optional.empty();
        }
        String sql = """
                SELECT * FROM badbans_punishments
                WHERE target_ip=? AND type=? AND active=1 AND (expires_at=0 OR expires_at>?)
                ORDER BY created_at DESC LIMIT 1
                """;
        return queryOne(sql, statement -> {
            statement.setString(1, IpAddresses.normalize(ip));
            statement.setString(2, type.name());
            statement.setLong(3, now);
        });
    }

    /**
     * Concatenates two queries, each capped at 100 rows and ordered newest first. UUID matches of
     * any type come first, followed by address matches. The result is not re-sorted as a whole.
     */
    @Override
    public List<PunishmentRecord> findActivePunishments(UUID targetUuid, String ip, long now) {
        List<PunishmentRecord> result = new ArrayList<>();
        if (targetUuid != null) {
            result.addAll(queryList("""
                    SELECT * FROM badbans_punishments
                    WHERE target_uuid=? AND active=1 AND (expires_at=0 OR expires_at>?)
                    ORDER BY created_at DESC LIMIT 100
                    """, statement -> {
                statement.setString(1, targetUuid.toString());
                statement.setLong(2, now);
            }));
        }
        if (ip != null && !ip.isBlank()) {
            result.addAll(queryList("""
                    SELECT * FROM badbans_punishments
                    WHERE target_ip=? AND active=1 AND (expires_at=0 OR expires_at>?)
                    ORDER BY created_at DESC LIMIT 100
                    """, statement -> {
                statement.setString(1, IpAddresses.normalize(ip));
                statement.setLong(2, now);
            }).stream().filter(record -> record.getType() == PunishmentType.IP_BAN || record.getType() == PunishmentType.IP_MUTE).toList());
        }
        return result;
    }

    /**
     * History lookups have no active or expiry filter, so removed and expired punishments are
     * included, newest first, up to `limit` rows.
     */
    @Override
    public List<PunishmentRecord> findPunishmentsByUuid(UUID targetUuid, int limit) {
        if (targetUuid == null) {
            return List.of();
        }
        return queryList("""
                SELECT * FROM badbans_punishments WHERE target_uuid=? ORDER BY created_at DESC LIMIT ?
                """, statement -> {
            statement.setString(1, targetUuid.toString());
            statement.setInt(2, limit);
        });
    }

    @Override
    public List<PunishmentRecord> findPunishmentsByName(String name, int limit) {
        // LOWER on both sides makes the name match case-insensitive: "Steve" finds rows stored as
        // "steve".
        return queryList("""
                SELECT * FROM badbans_punishments WHERE LOWER(target_name)=LOWER(?) ORDER BY created_at DESC LIMIT ?
                """, statement -> {
            statement.setString(1, name);
            statement.setInt(2, limit);
        });
    }

    @Override
    public List<PunishmentRecord> findPunishmentsByIp(String ip, int limit) {
        return queryList("""
                SELECT * FROM badbans_punishments WHERE target_ip=? ORDER BY created_at DESC LIMIT ?
                """, statement -> {
            statement.setString(1, IpAddresses.normalize(ip));
            statement.setInt(2, limit);
        });
    }

    /**
     * Returns every active, unexpired warning with no row limit.
     */
    @Override
    public List<PunishmentRecord> findActiveWarnings(UUID targetUuid, long now) {
        if (targetUuid == null) {
            return List.of();
        }
        return queryList("""
                SELECT * FROM badbans_punishments
                WHERE target_uuid=? AND type=? AND active=1 AND (expires_at=0 OR expires_at>?)
                ORDER BY created_at DESC
                """, statement -> {
            statement.setString(1, targetUuid.toString());
            statement.setString(2, PunishmentType.WARN.name());
            statement.setLong(3, now);
        });
    }

    /**
     * Deactivates rather than deletes: matching rows get active=0 plus removal time, remover and
     * reason. Only punishments still in force at `now` are touched. An already-expired row keeps
     * active=1 and its empty removal fields.
     */
    @Override
    public int removePunishments(UUID targetUuid, PunishmentType type, long now, String removedBy, String reason) {
        if (targetUuid == null) {
            return 0;
        }
        return executeUpdate("""
                UPDATE badbans_punishments
                SET active=0, removed_at=?, removed_by=?, removal_reason=?
                WHERE target_uuid=? AND type=? AND active=1 AND (expires_at=0 OR expires_at>?)
                """, statement -> {
            statement.setLong(1, now);
            statement.setString(2, removedBy);
            statement.setString(3, reason);
            statement.setString(4, targetUuid.toString());
            statement.setString(5, type.name());
            statement.setLong(6, now);
        });
    }

    /**
     * Same deactivation as removePunishments, matched on the normalized target_ip instead of the
     * UUID.
     */
    @Override
    public int removePunishmentsByIp(String ip, PunishmentType type, long now, String removedBy, String reason) {
        if (ip == null || ip.isBlank()) {
            return 0;
        }
        return executeUpdate("""
                UPDATE badbans_punishments
                SET active=0, removed_at=?, removed_by=?, removal_reason=?
                WHERE target_ip=? AND type=? AND active=1 AND (expires_at=0 OR expires_at>?)
                """, statement -> {
            statement.setLong(1, now);
            statement.setString(2, removedBy);
            statement.setString(3, reason);
            statement.setString(4, IpAddresses.normalize(ip));
            statement.setString(5, type.name());
            statement.setLong(6, now);
        });
    }

    @Override
    public int removeWarnings(UUID targetUuid, String selector, long now, String removedBy, String reason) {
        if (targetUuid == null) {
            return 0;
        }
        // A null or "all" selector clears every active warning; otherwise it is matched as an ID prefix
        if (selector == null || selector.equalsIgnoreCase("all")) {
            return removePunishments(targetUuid, PunishmentType.WARN, now, removedBy, reason);
        }
        // A prefix selector such as "a1b2" matches every warning ID beginning with those
        // characters, so several warnings can be deactivated at once. Unlike the "all" path, this
        // branch does not check expires_at, so already-expired warnings with a matching prefix are
        // also marked removed.
        return executeUpdate("""
                UPDATE badbans_punishments
                SET active=0, removed_at=?, removed_by=?, removal_reason=?
                WHERE target_uuid=? AND type=? AND active=1 AND id LIKE ?
                """, statement -> {
            statement.setLong(1, now);
            statement.setString(2, removedBy);
            statement.setString(3, reason);
            statement.setString(4, targetUuid.toString());
            statement.setString(5, PunishmentType.WARN.name());
            statement.setString(6, selector + "%");
        });
    }

    /**
     * Deactivates every active punishment issued by the staff member (name compared
     * case-insensitively) with created_at at or after `since`. The bound is inclusive, and expiry
     * is not checked. Returns the number of rows changed.
     */
    @Override
    public int removeByStaff(String staffName, long since, long now, String removedBy, String reason) {
        return executeUpdate("""
                UPDATE badbans_punishments
                SET active=0, removed_at=?, removed_by=?, removal_reason=?
                WHERE LOWER(staff_name)=LOWER(?) AND active=1 AND created_at>=?
                """, statement -> {
            statement.setLong(1, now);
            statement.setString(2, removedBy);
            statement.setString(3, reason);
            statement.setString(4, staffName);
            statement.setLong(5, since);
        });
    }

    /**
     * Silently skips the write when the UUID, name or address is missing, because the history
     * columns are NOT NULL.
     */
    @Override
    public void recordLogin(UUID uuid, String name, String ip, long now) {
        if (uuid == null || name == null || ip == null || ip.isBlank()) {
            return;
        }
        String normalizedIp = IpAddresses.normalize(ip);
        // Upsert per (uuid, ip): keep first_seen, refresh name and last_seen, bump the login count
        String sql;
        // MariaDB uses ON DUPLICATE KEY with VALUES(), while SQLite needs ON CONFLICT(uuid, ip)
        // with `excluded`. Both depend on the (uuid, ip) primary key. Example: a first login at
        // 100 inserts first_seen=100, last_seen=100, count 1. A later login at 250 from the same
        // address leaves first_seen at 100 and sets last_seen to 250 and count to 2.
        if (backend == StorageBackend.MARIADB) {
            sql = """
                    INSERT INTO badbans_ip_history (uuid,name,ip,first_seen,last_seen,login_count)
                    VALUES (?,?,?,?,?,1)
                    ON DUPLICATE KEY UPDATE
                    name=VALUES(name),
                    last_seen=VALUES(last_seen),
                    login_count=login_count+1
                    """;
        } else {
            sql = """
                    INSERT INTO badbans_ip_history (uuid,name,ip,first_seen,last_seen,login_count)
                    VALUES (?,?,?,?,?,1)
                    ON CONFLICT(uuid, ip) DO UPDATE SET
                    name=excluded.name,
                    last_seen=excluded.last_seen,
                    login_count=login_count+1
                    """;
        }
        // Only five parameters are bound: first_seen and last_seen both receive `now`, and the
        // initial login_count is the literal 1.
        executeUpdate(sql, statement -> {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, normalizedIp);
            statement.setLong(4, now);
            statement.setLong(5, now);
        });
    }

    /**
     * Unlike the remove methods, this deletes rows outright from both tables. It matches on the
     * UUID or the case-insensitive name when a UUID is given, and on the name alone otherwise. The
     * counts are summed: 3 punishment rows plus 2 history rows returns 5. With no UUID and a blank
     * or null name, nothing runs and 0 is returned.
     */
    @Override
    public int deletePlayerData(UUID uuid, String name) {
        int deleted = 0;
        String safeName = name == null ? "" : name;
        if (uuid != null) {
            deleted += executeUpdate("""
                    DELETE FROM badbans_punishments WHERE target_uuid=? OR LOWER(target_name)=LOWER(?)
                    """, statement -> {
                statement.setString(1, uuid.toString());
                statement.setString(2, safeName);
            });
            deleted += executeUpdate("""
                    DELETE FROM badbans_ip_history WHERE uuid=? OR LOWER(name)=LOWER(?)
                    """, statement -> {
                statement.setString(1, uuid.toString());
                statement.setString(2, safeName);
            });
        } else if (!safeName.isBlank()) {
            deleted += executeUpdate("DELETE FROM badbans_punishments WHERE LOWER(target_name)=LOWER(?)", statement -> statement.setString(1, safeName));
            deleted += executeUpdate("DELETE FROM badbans_ip_history WHERE LOWER(name)=LOWER(?)", statement -> statement.setString(1, safeName));
        }
        return deleted;
    }

    /**
     * Across all (uuid, ip) rows carrying this name, the most recently seen one supplies the UUID
     * and address. If two accounts have used the name, the one seen last wins.
     */
    @Override
    public Optional<PlayerInfo> findIdentityByName(String name) {
        return queryIdentity("""
                SELECT uuid,name,ip FROM badbans_ip_history
                WHERE LOWER(name)=LOWER(?)
                ORDER BY last_seen DESC LIMIT 1
                """, statement -> statement.setString(1, name));
    }

    @Override
    public Optional<PlayerInfo> findIdentityByUuid(UUID uuid) {
        if (uuid == null) {
            return Optional.empty();
        }
        return queryIdentity("""
                SELECT uuid,name,ip FROM badbans_ip_history
                WHERE uuid=?
                ORDER BY last_seen DESC LIMIT 1
                """, statement -> statement.setString(1, uuid.toString()));
    }

    @Override
    public Optional<String> findLastIpByName(String name) {
        // Empty when the name has no login history. Otherwise the address comes from the most
        // recently seen history row.
        return findIdentityByName(name).map(PlayerInfo::getLastIp);
    }

    /**
     * Lists the players seen on this normalized address, most recently seen first, up to `limit`
     * entries.
     */
    @Override
    public List<IpHistoryEntry> findIpHistoryByIp(String ip, int limit) {
        return queryIpHistory("""
                SELECT uuid,name,ip,first_seen,last_seen,login_count
                FROM badbans_ip_history
                WHERE ip=?
                ORDER BY last_seen DESC LIMIT ?
                """, statement -> {
            statement.setString(1, IpAddresses.normalize(ip));
            statement.setInt(2, limit);
        });
    }

    /**
     * Lists every address this UUID has logged in from, most recently seen first.
     */
    @Override
    public List<IpHistoryEntry> findIpHistoryByUuid(UUID uuid, int limit) {
        if (uuid == null) {
            return List.of();
        }
        return queryIpHistory("""
                SELECT uuid,name,ip,first_seen,last_seen,login_count
                FROM badbans_ip_history
                WHERE uuid=?
                ORDER BY last_seen DESC LIMIT ?
                """, statement -> {
            statement.setString(1, uuid.toString());
            statement.setInt(2, limit);
        });
    }

    /**
     * Shuts down the pool; the storage is not meant to be used afterwards.
     */
    @Override
    public void close() {
        dataSource.close();
    }

    /**
     * Runs the full list query and keeps the first row. The callers' SQL already orders newest
     * first with LIMIT 1, so at most one row is mapped.
     */
    private Optional<PunishmentRecord> queryOne(String sql, StatementBinder binder) {
        List<PunishmentRecord> result = queryList(sql, binder);
        return result.isEmpty() ? Optional.empty() : Optional.of(result.getFirst());
    }

    /**
     * Parameters are bound before executeQuery. Each row is turned into a PunishmentRecord by
     * mapPunishment, and both the result set and the connection close before returning.
     */
    private List<PunishmentRecord> queryList(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet result = statement.executeQuery()) {
                List<PunishmentRecord> records = new ArrayList<>();
                while (result.next()) {
                    records.add(mapPunishment(result));
                }
                return records;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Database query failed", exception);
        }
    }

    /**
     * Reads only the first row, so the caller's ORDER BY decides which identity is returned. The
     * stored uuid string is parsed back with UUID.fromString.
     */
    private Optional<PlayerInfo> queryIdentity(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                return Optional.of(new PlayerInfo(
                        UUID.fromString(result.getString("uuid")),
                        result.getString("name"),
                        result.getString("ip")
                ));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Identity query failed", exception);
        }
    }

    /**
     * Maps each history row into an IpHistoryEntry, keeping the order from the SQL.
     */
    private List<IpHistoryEntry> queryIpHistory(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet result = statement.executeQuery()) {
                List<IpHistoryEntry> entries = new ArrayList<>();
                while (result.next()) {
                    entries.add(new IpHistoryEntry(
                            UUID.fromString(result.getString("uuid")),
                            result.getString("name"),
                            result.getString("ip"),
                            result.getLong("first_seen"),
                            result.getLong("last_seen"),
                            result.getInt("login_count")
                    ));
                }
                return entries;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("IP history query failed", exception);
        }
    }

    /**
     * Returns the affected-row count from the driver. Each call uses its own pooled connection
     * under Hikari's default auto-commit, so consecutive updates, such as the two deletes in
     * deletePlayerData, are not one transaction.
     */
    private int executeUpdate(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            return statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database update failed", exception);
        }
    }

    /**
     * A type string that is not a PunishmentType constant makes valueOf throw
     * IllegalArgumentException. That exception propagates unwrapped, because only SQLException is
     * caught.
     */
    private PunishmentRecord mapPunishment(ResultSet result) throws SQLException {
        return new PunishmentRecord(
                result.getString("id"),
                PunishmentType.valueOf(result.getString("type")),
                parseUuid(result.getString("target_uuid")),
                result.getString("target_name"),
                result.getString("target_ip"),
                result.getString("reason"),
                parseUuid(result.getString("staff_uuid")),
                result.getString("staff_name"),
                result.getString("server"),
                result.getLong("created_at"),
                result.getLong("expires_at"),
                result.getBoolean("active"),
                result.getLong("removed_at"),
                result.getString("removed_by"),
                result.getString("removal_reason")
        );
    }

    /**
     * Maps NULL and blank column values to a null UUID, so "" becomes null rather than a parse
     * error.
     */
    private static UUID parseUuid(String value) {
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }

    private static String uuidToString(UUID value) {
        return value == null ? null : value.toString();
    }

    /**
     * A custom functional interface is used because the standard Consumer cannot throw
     * SQLException, which every setX call on PreparedStatement declares.
     */
    @FunctionalInterface
    private interface StatementBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }
}

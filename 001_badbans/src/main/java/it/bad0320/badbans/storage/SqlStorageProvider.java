package it.bad0320.badbans.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import it.bad0320.badbans.config.BadBansSettings;
import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.PlayerIdentity;
import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.util.IpUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class SqlStorageProvider implements StorageProvider {
    private final StorageBackend backend;
    /**
     * The pool is shared by every method; each call borrows one connection, and closing it in
     * try-with-resources returns it to the pool.
     */
    private final HikariDataSource dataSource;

    /**
     * Private so instances only come from mariaDb or sqlite, which always pair the backend tag
     * with a pool for that same database.
     */
    private SqlStorageProvider(StorageBackend backend, HikariDataSource dataSource) {
        this.backend = backend;
        this.dataSource = dataSource;
    }

    /**
     * Builds a MariaDB pool from the configured host, port, database and credentials. Constructing
     * the HikariDataSource starts the pool, so connection problems can throw here as a runtime
     * exception; StorageFactory catches it and falls back to SQLite.
     */
    public static SqlStorageProvider mariaDb(BadBansSettings settings) {
        BadBansSettings.MariaDb maria = settings.storage().mariaDb();
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mariadb://" + maria.host() + ":" + maria.port() + "/" + maria.database() +
                "?useUnicode=true&characterEncoding=utf8&useSSL=false");
        config.setUsername(maria.username());
        config.setPassword(maria.password());
        // Clamps the configured size so that a zero or negative value still gives one connection.
        config.setMaximumPoolSize(Math.max(1, maria.poolSize()));
        config.setConnectionTimeout(maria.connectionTimeoutMs());
        config.setPoolName("BadBans-MariaDB");
        // These three entries are passed to the driver as data source properties, not read by
        // Hikari itself.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        return new SqlStorageProvider(StorageBackend.MARIADB, new HikariDataSource(config));
    }

    public static SqlStorageProvider sqlite(BadBansSettings settings) {
        HikariConfig config = new HikariConfig();
        // The path is made absolute so the database file does not move with the process working
        // directory.
        config.setJdbcUrl("jdbc:sqlite:" + settings.storage().sqlite().file().toAbsolutePath());
        // A single connection means all reads and writes to the one SQLite file go through it one
        // at a time.
        config.setMaximumPoolSize(1);
        config.setPoolName("BadBans-SQLite");
        return new SqlStorageProvider(StorageBackend.SQLITE, new HikariDataSource(config));
    }

    @Override
    public StorageBackend backend() {
        return backend;
    }

    /**
     * Creates both tables and their indexes with IF NOT EXISTS, so it can run on every startup
     * against an existing schema without error. It does not alter columns of tables that already
     * exist.
     */
    @Override
    public void initialize() {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            if (backend == StorageBackend.SQLITE) {
                // WAL lets readers continue while a write is in progress, and synchronous=NORMAL
                // is the usual pairing that reduces syncs under WAL.
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA synchronous=NORMAL");
            }
            // Timestamps are stored as BIGINT milliseconds. An expires_at of 0 marks a permanent
            // punishment, as the active queries treat it. target_uuid and target_ip are nullable
            // so a row can target an account, an IP or both.
            statement.execute("CREATE TABLE IF NOT EXISTS badbans_punishments (" +
                    "id VARCHAR(36) PRIMARY KEY," +
                    "type VARCHAR(32) NOT NULL," +
                    "target_uuid VARCHAR(36)," +
                    "target_name VARCHAR(32)," +
                    "target_ip VARCHAR(64)," +
                    "reason TEXT NOT NULL," +
                    "staff_uuid VARCHAR(36)," +
                    "staff_name VARCHAR(32) NOT NULL," +
                    "server VARCHAR(64) NOT NULL," +
                    "created_at BIGINT NOT NULL," +
                    "expires_at BIGINT NOT NULL," +
                    "active BOOLEAN NOT NULL," +
                    "removed_at BIGINT NOT NULL DEFAULT 0," +
                    "removed_by VARCHAR(32)," +
                    "removal_reason TEXT)");
            // These cover the lookups below: by uuid, by IP, the active/type filter, and
            // rollbackStaff's filter on staff name and creation time.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_uuid ON badbans_punishments(target_uuid)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip ON badbans_punishments(target_ip)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_active_type ON badbans_punishments(active, type)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_staff ON badbans_punishments(staff_name, created_at)");
            // The composite primary key keeps one row per account and IP pair; recordLogin's
            // upsert depends on this key to detect a repeat login.
            statement.execute("CREATE TABLE IF NOT EXISTS badbans_ip_history (" +
                    "uuid VARCHAR(36) NOT NULL," +
                    "name VARCHAR(32) NOT NULL," +
                    "ip VARCHAR(64) NOT NULL," +
                    "first_seen BIGINT NOT NULL," +
                    "last_seen BIGINT NOT NULL," +
                    "login_count INTEGER NOT NULL," +
                    "PRIMARY KEY(uuid, ip))");
            // Indexes support lookup by IP, lookup by name, and ordering by last_seen.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip_history_ip ON badbans_ip_history(ip)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip_history_name ON badbans_ip_history(name)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_badbans_ip_history_last_seen ON badbans_ip_history(last_seen)");
        } catch (SQLException exception) {
            // Wrapping the error in an unchecked exception lets StorageFactory's RuntimeException
            // handler see an initialization failure and fall back.
            throw new IllegalStateException("Unable to initialize database", exception);
        }
    }

    @Override
    public void createPunishment(Punishment punishment) {
        String sql = "INSERT INTO badbans_punishments " +
                "(id,type,target_uuid,target_name,target_ip,reason,staff_uuid,staff_name,server," +
                "created_at,expires_at,active,removed_at,removed_by,removal_reason) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, punishment.id());
            statement.setString(2, punishment.type().name());
            // A null UUID becomes SQL NULL through uuidToString, which is how an IP-only
            // punishment has no account target.
            statement.setString(3, uuidToString(punishment.targetUuid()));
            statement.setString(4, punishment.targetName());
            // The IP is normalized before it is written, and every IP lookup below normalizes its
            // argument too, so both sides compare the same form.
            statement.setString(5, punishment.targetIp() == null ? null : IpUtil.normalize(punishment.targetIp()));
            statement.setString(6, punishment.reason());
            statement.setString(7, uuidToString(punishment.staffUuid()));
            statement.setString(8, punishment.staffName());
            statement.setString(9, punishment.server());
            statement.setLong(10, punishment.createdAt());
            statement.setLong(11, punishment.expiresAt());
            statement.setBoolean(12, punishment.active());
            statement.setLong(13, punishment.removedAt());
            statement.setString(14, punishment.removedBy());
            statement.setString(15, punishment.removalReason());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Unable to create punishment", exception);
        }
    }

    @Override
    public boolean punishmentIdExists(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM badbans_punishments WHERE id=? LIMIT 1")) {
            statement.setString(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Punishment ID query failed", exception);
        }
    }

    @Override
    public Optional<Punishment> findActiveAccountPunishment(UUID uuid, PunishmentType type, long nowMillis) {
        if (uuid == null) {
            return Optional.empty();
        }
        String sql = "SELECT * FROM badbans_punishments WHERE target_uuid=? AND type=? AND active=1 " +
                "AND (expires_at=0 OR expires_at>?) ORDER BY created_at DESC LIMIT 1";
        return queryOne(sql, statement -> {
            statement.setString(1, uuid.toString());
            statement.setString(2, type.name());
            statement.setLong(3, nowMillis);
        });
    }

    @Override
    public Optional<Punishment> findActiveIpPunishment(String ip, PunishmentType type, long nowMillis) {
        if (ip == null || ip.isBlank()) {
            return Optional.empty();
        }
        String sql = "SELECT * FROM badbans_punishments WHERE target_ip=? AND type=? AND active=1 " +
                "AND (expires_at=0 OR expires_at>?) ORDER BY created_at DESC LIMIT 1";
        return queryOne(sql, statement -> {
            statement.setString(1, IpUtil.normalize(ip));
            statement.setString(2, type.name());
            statement.setLong(3, nowMillis);
        });
    }

    @Override
    public List<Punishment> findActivePunishments(UUID uuid, String ip, long nowMillis) {
        List<Punishment> results = new ArrayList<>();
        if (uuid != null) {
            results.addAll(queryMany("SELECT * FROM badbans_punishments WHERE target_uuid=? AND active=1 " +
                    "AND (expires_at=0 OR expires_at>?) ORDER BY created_at DESC LIMIT 100", statement -> {
                statement.setString(1, uuid.toString());
                statement.setLong(2, nowMillis);
            }));
        }
        if (ip != null && !ip.isBlank()) {
            results.addAll(queryMany("SELECT * FROM badbans_punishments WHERE target_ip=? " +
                    "AND type IN (?,?) AND active=1 AND (expires_at=0 OR expires_at>?) ORDER BY created_at DESC LIMIT 100", statement -> {
                statement.setString(1, IpUtil.normalize(ip));
                statement.setString(2, PunishmentType.IP_BAN.name());
                statement.setString(3, PunishmentType.IP_MUTE.name());
                statement.setLong(4, nowMillis);
            }));
        }
        return results;
    }

    @Override
    public List<Punishment> historyForUuid(UUID uuid, int limit) {
        if (uuid == null) {
            return List.of();
        }
        return queryMany("SELECT * FROM badbans_punishments WHERE target_uuid=? ORDER BY created_at DESC LIMIT ?", statement -> {
            statement.setString(1, uuid.toString());
            statement.setInt(2, limit);
        });
    }

    @Override
    public List<Punishment> historyForName(String playerName, int limit) {
        return queryMany("SELECT * FROM badbans_punishments WHERE LOWER(target_name)=LOWER(?) ORDER BY created_at DESC LIMIT ?", statement -> {
            statement.setString(1, playerName);
            statement.setInt(2, limit);
        });
    }

    @Override
    public List<Punishment> historyForIp(String ip, int limit) {
        return queryMany("SELECT * FROM badbans_punishments WHERE target_ip=? ORDER BY created_at DESC LIMIT ?", statement -> {
            statement.setString(1, IpUtil.normalize(ip));
            statement.setInt(2, limit);
        });
    }

    @Override
    public List<Punishment> activeWarnings(UUID uuid, long nowMillis) {
        if (uuid == null) {
            return List.of();
        }
        return queryMany("SELECT * FROM badbans_punishments WHERE target_uuid=? AND type=? AND active=1 " +
                "AND (expires_at=0 OR expires_at>?) ORDER BY created_at DESC", statement -> {
            statement.setString(1, uuid.toString());
            statement.setString(2, PunishmentType.WARN.name());
            statement.setLong(3, nowMillis);
        });
    }

    @Override
    public int removeActiveAccountPunishment(UUID uuid, PunishmentType type, long nowMillis, String removedBy, String removalReason) {
        if (uuid == null) {
            return 0;
        }
        return update("UPDATE badbans_punishments SET active=0, removed_at=?, removed_by=?, removal_reason=? " +
                "WHERE target_uuid=? AND type=? AND active=1", statement -> {
            statement.setLong(1, nowMillis);
            statement.setString(2, removedBy);
            statement.setString(3, removalReason);
            statement.setString(4, uuid.toString());
            statement.setString(5, type.name());
        });
    }

    @Override
    public int removeActiveIpPunishment(String ip, PunishmentType type, long nowMillis, String removedBy, String removalReason) {
        if (ip == null || ip.isBlank()) {
            return 0;
        }
        return update("UPDATE badbans_punishments SET active=0, removed_at=?, removed_by=?, removal_reason=? " +
                "WHERE target_ip=? AND type=? AND active=1", statement -> {
            statement.setLong(1, nowMillis);
            statement.setString(2, removedBy);
            statement.setString(3, removalReason);
            statement.setString(4, IpUtil.normalize(ip));
            statement.setString(5, type.name());
        });
    }

    @Override
    public int removeWarning(UUID uuid, String idPrefixOrAll, long nowMillis, String removedBy, String removalReason) {
        if (uuid == null) {
            return 0;
        }
        if (idPrefixOrAll == null || idPrefixOrAll.equalsIgnoreCase("all")) {
            return removeActiveAccountPunishment(uuid, PunishmentType.WARN, nowMillis, removedBy, removalReason);
        }
        // Removes the warnings whose id starts with the given prefix.
        return update("UPDATE badbans_punishments SET active=0, removed_at=?, removed_by=?, removal_reason=? " +
                "WHERE target_uuid=? AND type=? AND active=1 AND id LIKE ?", statement -> {
            statement.setLong(1, nowMillis);
            statement.setString(2, removedBy);
            statement.setString(3, removalReason);
            statement.setString(4, uuid.toString());
            statement.setString(5, PunishmentType.WARN.name());
            // For example, the prefix "a1b2" becomes the pattern "a1b2%", which matches an id such
            // as "a1b2c3".
            statement.setString(6, idPrefixOrAll + "%");
        });
    }

    @Override
    public int rollbackStaff(String staffName, long sinceMillis, long nowMillis, String removedBy, String removalReason) {
        return update("UPDATE badbans_punishments SET active=0, removed_at=?, removed_by=?, removal_reason=? " +
                "WHERE LOWER(staff_name)=LOWER(?) AND active=1 AND created_at>=?", statement -> {
            statement.setLong(1, nowMillis);
            statement.setString(2, removedBy);
            statement.setString(3, removalReason);
            statement.setString(4, staffName);
            statement.setLong(5, sinceMillis);
        });
    }

    @Override
    public void recordLogin(UUID uuid, String name, String ip, long nowMillis) {
        if (uuid == null || name == null || ip == null || ip.isBlank()) {
            return;
        }
        String normalizedIp = IpUtil.normalize(ip);
        // Upsert syntax differs between MariaDB and SQLite.
        String sql = backend == StorageBackend.MARIADB
                ? "INSERT INTO badbans_ip_history (uuid,name,ip,first_seen,last_seen,login_count) VALUES (?,?,?,?,?,1) " +
                "ON DUPLICATE KEY UPDATE name=VALUES(name), last_seen=VALUES(last_seen), login_count=login_count+1"
                : "INSERT INTO badbans_ip_history (uuid,name,ip,first_seen,last_seen,login_count) VALUES (?,?,?,?,?,1) " +
                "ON CONFLICT(uuid, ip) DO UPDATE SET name=excluded.name, last_seen=excluded.last_seen, login_count=login_count+1";
        // Parameters 4 and 5 both take nowMillis, but only the insert path uses first_seen; the
        // update clauses never set it.
        update(sql, statement -> {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, normalizedIp);
            statement.setLong(4, nowMillis);
            statement.setLong(5, nowMillis);
        });
    }

    @Override
    public int wipePlayerData(UUID uuid, String name) {
        int deleted = 0;
        String normalizedName = name == null ? "" : name;
        if (uuid != null) {
            deleted += update("DELETE FROM badbans_punishments WHERE target_uuid=? OR LOWER(target_name)=LOWER(?)", statement -> {
                statement.setString(1, uuid.toString());
                statement.setString(2, normalizedName);
            });
            deleted += update("DELETE FROM badbans_ip_history WHERE uuid=? OR LOWER(name)=LOWER(?)", statement -> {
                statement.setString(1, uuid.toString());
                statement.setString(2, normalizedName);
            });
        } else if (!normalizedName.isBlank()) {
            deleted += update("DELETE FROM badbans_punishments WHERE LOWER(target_name)=LOWER(?)",
                    statement -> statement.setString(1, normalizedName));
            deleted += update("DELETE FROM badbans_ip_history WHERE LOWER(name)=LOWER(?)",
                    statement -> statement.setString(1, normalizedName));
        }
        return deleted;
    }

    @Override
    public Optional<PlayerIdentity> findLatestIdentityByName(String name) {
        return queryIdentity("SELECT uuid,name,ip FROM badbans_ip_history WHERE LOWER(name)=LOWER(?) ORDER BY last_seen DESC LIMIT 1",
                statement -> statement.setString(1, name));
    }

    @Override
    public Optional<PlayerIdentity> findLatestIdentityByUuid(UUID uuid) {
        if (uuid == null) {
            return Optional.empty();
        }
        return queryIdentity("SELECT uuid,name,ip FROM badbans_ip_history WHERE uuid=? ORDER BY last_seen DESC LIMIT 1",
                statement -> statement.setString(1, uuid.toString()));
    }

    @Override
    public Optional<String> findLatestIpByName(String name) {
        return findLatestIdentityByName(name).map(PlayerIdentity::lastIp);
    }

    @Override
    public List<IpHistoryEntry> ipHistory(String ip, int limit) {
        return queryIpHistory("SELECT uuid,name,ip,first_seen,last_seen,login_count FROM badbans_ip_history WHERE ip=? " +
                "ORDER BY last_seen DESC LIMIT ?", statement -> {
            statement.setString(1, IpUtil.normalize(ip));
            statement.setInt(2, limit);
        });
    }

    @Override
    public List<IpHistoryEntry> ipHistoryByUuid(UUID uuid, int limit) {
        if (uuid == null) {
            return List.of();
        }
        return queryIpHistory("SELECT uuid,name,ip,first_seen,last_seen,login_count FROM badbans_ip_history WHERE uuid=? " +
                "ORDER BY last_seen DESC LIMIT ?", statement -> {
            statement.setString(1, uuid.toString());
            statement.setInt(2, limit);
        });
    }

    @Override
    public void close() {
        dataSource.close();
    }

    /**
     * Reads the whole result through queryMany and keeps the first row; callers add ORDER BY
     * created_at DESC LIMIT 1 so that this row is the newest match.
     */
    private Optional<Punishment> queryOne(String sql, StatementBinder binder) {
        List<Punishment> results = queryMany(sql, binder);
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }

    /**
     * The binder runs after the statement is prepared and before it executes. The nested try
     * closes the ResultSet before the statement and the connection. An SQLException raised while
     * mapping rows is also wrapped.
     */
    private List<Punishment> queryMany(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<Punishment> results = new ArrayList<>();
                while (resultSet.next()) {
                    results.add(readPunishment(resultSet));
                }
                return results;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Database query failed", exception);
        }
    }

    /**
     * Only the first row is read, so the caller's ORDER BY decides which identity is returned. The
     * uuid column is NOT NULL, so UUID.fromString always receives a value.
     */
    private Optional<PlayerIdentity> queryIdentity(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(new PlayerIdentity(
                        UUID.fromString(resultSet.getString("uuid")),
                        resultSet.getString("name"),
                        resultSet.getString("ip")));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Identity query failed", exception);
        }
    }

    /**
     * Maps each history row into an IpHistoryEntry, keeping the order set by the caller's ORDER
     * BY.
     */
    private List<IpHistoryEntry> queryIpHistory(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<IpHistoryEntry> results = new ArrayList<>();
                while (resultSet.next()) {
                    results.add(new IpHistoryEntry(
                            UUID.fromString(resultSet.getString("uuid")),
                            resultSet.getString("name"),
                            resultSet.getString("ip"),
                            resultSet.getLong("first_seen"),
                            resultSet.getLong("last_seen"),
                            resultSet.getInt("login_count")));
                }
                return results;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("IP history query failed", exception);
        }
    }

    /**
     * Shared by every write; it returns the driver's affected-row count, which the remove and wipe
     * methods pass back to their callers.
     */
    private int update(String sql, StatementBinder binder) {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            return statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database update failed", exception);
        }
    }

    /**
     * Columns are read by name, so the column order of SELECT * does not matter. valueOf throws
     * IllegalArgumentException for a type name that is not in the enum, and that exception is not
     * caught by the SQLException handlers.
     */
    private Punishment readPunishment(ResultSet resultSet) throws SQLException {
        return new Punishment(
                resultSet.getString("id"),
                PunishmentType.valueOf(resultSet.getString("type")),
                uuidFromString(resultSet.getString("target_uuid")),
                resultSet.getString("target_name"),
                resultSet.getString("target_ip"),
                resultSet.getString("reason"),
                uuidFromString(resultSet.getString("staff_uuid")),
                resultSet.getString("staff_name"),
                resultSet.getString("server"),
                resultSet.getLong("created_at"),
                resultSet.getLong("expires_at"),
                resultSet.getBoolean("active"),
                resultSet.getLong("removed_at"),
                resultSet.getString("removed_by"),
                resultSet.getString("removal_reason"));
    }

    /**
     * Maps a NULL or blank column to a null UUID, which mirrors uuidToString on the write side.
     */
    private static UUID uuidFromString(String value) {
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }

    private static String uuidToString(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    /**
     * Like a Consumer, but its method may throw SQLException, so the binding lambdas can call
     * setString and setLong directly.
     */
    @FunctionalInterface
    private interface StatementBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }
}

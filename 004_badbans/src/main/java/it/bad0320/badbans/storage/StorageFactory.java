/*
 * Picks and initializes the punishment storage at plugin startup. It uses MariaDB when the
 * configured type is anything but sqlite and MariaDB is enabled. Otherwise, or when building or
 * initializing MariaDB throws, it falls back to a SQLite store.
 */
package it.bad0320.badbans.storage;

import it.bad0320.badbans.config.ServerConfig;

import org.bukkit.plugin.java.JavaPlugin;

public final class StorageFactory {

    private StorageFactory() {
    }

    public static PunishmentStorage create(JavaPlugin plugin, ServerConfig config) {
        // The type is compared case-insensitively, so "SQLite" or "SQLITE" forces SQLite even when
        // MariaDB is enabled.
        boolean wantsMariaDb = !config.getStorage().getType().toLowerCase().equals("sqlite") && config.getStorage().getMariaDb().enabled();
        if (wantsMariaDb) {
            try {
                SqlStorage mariaDbStorage = SqlStorage.createMariaDb(config);
                mariaDbStorage.initialize();
                plugin.getLogger().info("Connected to MariaDB storage.");
                return mariaDbStorage;
            } catch (RuntimeException exception) {
                // Any MariaDB failure falls through to the SQLite setup below
                plugin.getLogger().warning("MariaDB unavailable. Falling back to SQLite and disabling multi-server sync. Cause: " + exception.getMessage());
            }
        }

        // Reached either by configuration or by the MariaDB fallback. Failures here are not caught
        // and propagate to the caller.
        SqlStorage sqliteStorage = SqlStorage.createSqlite(config);
        sqliteStorage.initialize();
        plugin.getLogger().info("Using SQLite storage.");
        return sqliteStorage;
    }
}

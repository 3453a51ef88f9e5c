/*
 * Chooses and initializes the storage provider at startup. MariaDB is tried first unless the mode
 * is "sqlite" or MariaDB is disabled, and any runtime failure while building or initializing it is
 * logged before the method falls back to SQLite. SQLite failures are not caught, so they reach the
 * caller.
 */
package it.bad0320.badbans.storage;

import it.bad0320.badbans.config.BadBansSettings;

import org.bukkit.plugin.java.JavaPlugin;

public final class StorageFactory {
    private StorageFactory() {
    }

    public static StorageProvider create(JavaPlugin plugin, BadBansSettings settings) {
        String mode = settings.storage().mode().toLowerCase();
        // Any mode other than "sqlite" (compared in lower case) tries MariaDB, but only when
        // MariaDB is enabled; for example, mode "mariadb" with enabled set to false goes straight
        // to SQLite.
        if (!mode.equals("sqlite") && settings.storage().mariaDb().enabled()) {
            try {
                SqlStorageProvider mariaDb = SqlStorageProvider.mariaDb(settings);
                mariaDb.initialize();
                plugin.getLogger().info("Connected to MariaDB storage.");
                return mariaDb;
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("MariaDB unavailable. Falling back to SQLite and disabling multi-server sync. Cause: " + exception.getMessage());
            }
        }
        SqlStorageProvider sqlite = SqlStorageProvider.sqlite(settings);
        sqlite.initialize();
        plugin.getLogger().info("Using SQLite storage.");
        return sqlite;
    }
}

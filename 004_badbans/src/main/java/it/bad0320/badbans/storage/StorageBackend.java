/*
 * Names the two databases the storage layer can run on, MariaDB and SQLite.
 */
package it.bad0320.badbans.storage;

public enum StorageBackend {
    MARIADB,
    SQLITE
}

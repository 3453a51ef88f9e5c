/*
 * Defines the persistence contract for punishments and login history, which SqlStorageProvider
 * implements for both MariaDB and SQLite. initialize must be called before the query and update
 * methods. Lookups take a nowMillis so that callers decide which expiry time counts as current.
 * The int-returning remove, rollback and wipe methods report how many rows they changed.
 */
package it.bad0320.badbans.storage;

import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.PlayerIdentity;
import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.model.PunishmentType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Extends AutoCloseable so a provider can be closed like any other resource.
 */
public interface StorageProvider extends AutoCloseable {
    StorageBackend backend();

    void initialize();

    void createPunishment(Punishment punishment);

    boolean punishmentIdExists(String id);

    Optional<Punishment> findActiveAccountPunishment(UUID uuid, PunishmentType type, long nowMillis);

    Optional<Punishment> findActiveIpPunishment(String ip, PunishmentType type, long nowMillis);

    List<Punishment> findActivePunishments(UUID uuid, String ip, long nowMillis);

    List<Punishment> historyForUuid(UUID uuid, int limit);

    List<Punishment> historyForName(String playerName, int limit);

    List<Punishment> historyForIp(String ip, int limit);

    List<Punishment> activeWarnings(UUID uuid, long nowMillis);

    int removeActiveAccountPunishment(UUID uuid, PunishmentType type, long nowMillis, String removedBy, String removalReason);

    int removeActiveIpPunishment(String ip, PunishmentType type, long nowMillis, String removedBy, String removalReason);

    int removeWarning(UUID uuid, String idPrefixOrAll, long nowMillis, String removedBy, String removalReason);

    int rollbackStaff(String staffName, long sinceMillis, long nowMillis, String removedBy, String removalReason);

    void recordLogin(UUID uuid, String name, String ip, long nowMillis);

    int wipePlayerData(UUID uuid, String name);

    Optional<PlayerIdentity> findLatestIdentityByName(String name);

    Optional<PlayerIdentity> findLatestIdentityByUuid(UUID uuid);

    Optional<String> findLatestIpByName(String name);

    List<IpHistoryEntry> ipHistory(String ip, int limit);

    List<IpHistoryEntry> ipHistoryByUuid(UUID uuid, int limit);

    /**
     * Redeclared without a throws clause, so closing a provider needs no handling of checked
     * exceptions.
     */
    @Override
    void close();
}

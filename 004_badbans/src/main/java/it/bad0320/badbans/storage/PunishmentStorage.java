/*
 * Declares the storage operations for punishments and for the per-address login history, which
 * SqlStorage implements over MariaDB or SQLite. Callers pass the current time as `now` so that
 * "active" lookups and removals can tell records still in force from expired ones. The remove
 * methods return how many records they changed. Lookups return Optional or List rather than null.
 */
package it.bad0320.badbans.storage;

import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.PlayerInfo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface PunishmentStorage extends AutoCloseable {
    StorageBackend getBackend();

    void initialize();

    void addPunishment(PunishmentRecord record);

    boolean existsPunishment(String id);

    Optional<PunishmentRecord> findActivePunishment(UUID targetUuid, PunishmentType type, long now);

    Optional<PunishmentRecord> findActivePunishmentByIp(String ip, PunishmentType type, long now);

    List<PunishmentRecord> findActivePunishments(UUID targetUuid, String ip, long now);

    List<PunishmentRecord> findPunishmentsByUuid(UUID targetUuid, int limit);

    List<PunishmentRecord> findPunishmentsByName(String name, int limit);

    List<PunishmentRecord> findPunishmentsByIp(String ip, int limit);

    List<PunishmentRecord> findActiveWarnings(UUID targetUuid, long now);

    /**
     * Returns the number of records deactivated, so a result of 0 tells the caller nothing
     * matched.
     */
    int removePunishments(UUID targetUuid, PunishmentType type, long now, String removedBy, String reason);

    int removePunishmentsByIp(String ip, PunishmentType type, long now, String removedBy, String reason);

    int removeWarnings(UUID targetUuid, String selector, long now, String removedBy, String reason);

    int removeByStaff(String staffName, long since, long now, String removedBy, String reason);

    void recordLogin(UUID uuid, String name, String ip, long now);

    int deletePlayerData(UUID uuid, String name);

    Optional<PlayerInfo> findIdentityByName(String name);

    Optional<PlayerInfo> findIdentityByUuid(UUID uuid);

    Optional<String> findLastIpByName(String name);

    List<IpHistoryEntry> findIpHistoryByIp(String ip, int limit);

    List<IpHistoryEntry> findIpHistoryByUuid(UUID uuid, int limit);

    /**
     * Redeclared without `throws Exception`, so try-with-resources on a PunishmentStorage needs no
     * checked-exception handling.
     */
    void close();
}

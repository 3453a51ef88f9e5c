package it.bad0320.badbans.player;

import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.util.IpAddresses;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caches records in two maps: one keyed by UUID and one keyed by the normalized string key.
 */
public final class ProfileCache {
    private final ConcurrentMap<UUID, PunishmentRecord> uuidCache = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, PunishmentRecord> nameCache = new ConcurrentHashMap<>();

    /**
     * The UUID lookup wins over the name lookup. Entries no longer in force are evicted when they
     * are read, not on a timer, so a lapsed record is never returned; a record put in its place
     * meanwhile stays.
     */
    public Optional<PunishmentRecord> findActiveMute(UUID uuid, String name) {
        long now = System.currentTimeMillis();

        if (uuid != null) {
            PunishmentRecord fromUuid = uuidCache.get(uuid);
            if (fromUuid != null && fromUuid.isInForceAt(now)) {
                return Optional.of(fromUuid);
            }
            if (fromUuid != null) {
                uuidCache.remove(uuid, fromUuid);
            }
        }

        if (name != null && !name.isBlank()) {
            String normalizedName = IpAddresses.normalize(name);
            PunishmentRecord fromName = nameCache.get(normalizedName);
            if (fromName != null && fromName.isInForceAt(now)) {
                return Optional.of(fromName);
            }
            if (fromName != null) {
                nameCache.remove(normalizedName, fromName);
            }
        }

        return Optional.empty();
    }

    /**
     * A record with neither a UUID nor a non-blank target IP is not cached. A later record with
     * the same key replaces the earlier one.
     */
    public void put(PunishmentRecord record) {
        if (record.getTargetUuid() != null) {
            uuidCache.put(record.getTargetUuid(), record);
        }
        if (record.getTargetUuid() == null && record.getTargetIp() != null && !record.getTargetIp().isBlank()) {
            nameCache.put(IpAddresses.normalize(record.getTargetIp()), record);
        }
    }

    public void removeByUuid(UUID uuid) {
        if (uuid != null) {
            uuidCache.remove(uuid);
        }
    }

    public void removeByName(String playerName) {
        if (playerName != null && !playerName.isBlank()) {
            nameCache.remove(IpAddresses.normalize(playerName));
        }
    }

    /**
     * Drops every entry but those of the given UUIDs and IPs.
     */
    public void retain(List<UUID> uuids, List<String> ips) {
        uuidCache.keySet().retainAll(uuids);
        nameCache.keySet().retainAll(ips.stream().map(IpAddresses::normalize).toList());
    }

    public void clear() {
        uuidCache.clear();
        nameCache.clear();
    }
}

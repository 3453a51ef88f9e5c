package it.bad0320.badbans.player;

import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.util.IpAddresses;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caches records in two maps: one keyed by UUID and one keyed by the normalized IP.
 */
public final class ProfileCache {
    private final ConcurrentMap<UUID, PunishmentRecord> uuidCache = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, PunishmentRecord> ipCache = new ConcurrentHashMap<>();

    /**
     * The UUID lookup wins over the IP lookup. Entries no longer in force are evicted when they
     * are read, not on a timer, so a lapsed record is never returned; a record put in its place
     * meanwhile stays.
     */
    public Optional<PunishmentRecord> findActiveMute(UUID uuid, String ip) {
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

        if (ip != null && !ip.isBlank()) {
            String normalizedIp = IpAddresses.normalize(ip);
            PunishmentRecord fromIp = ipCache.get(normalizedIp);
            if (fromIp != null && fromIp.isInForceAt(now)) {
                return Optional.of(fromIp);
            }
            if (fromIp != null) {
                ipCache.remove(normalizedIp, fromIp);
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
            ipCache.put(IpAddresses.normalize(record.getTargetIp()), record);
        }
    }

    public void removeByUuid(UUID uuid) {
        if (uuid != null) {
            uuidCache.remove(uuid);
        }
    }

    public void removeByIp(String ip) {
        if (ip != null && !ip.isBlank()) {
            ipCache.remove(IpAddresses.normalize(ip));
        }
    }

    /**
     * Drops every entry but those of the given UUIDs and IPs.
     */
    public void retain(List<UUID> uuids, List<String> ips) {
        uuidCache.keySet().retainAll(uuids);
        ipCache.keySet().retainAll(ips.stream().map(IpAddresses::normalize).toList());
    }

    public void clear() {
        uuidCache.clear();
        ipCache.clear();
    }
}

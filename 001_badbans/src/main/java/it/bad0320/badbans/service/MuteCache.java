package it.bad0320.badbans.service;

import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.util.IpUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Mutes keyed by account UUID and by normalized IP; lookups evict entries that are no longer
 * active.
 */
public final class MuteCache {

    private final ConcurrentMap<UUID, Punishment> accountMutes = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Punishment> ipMutes = new ConcurrentHashMap<>();

    public Optional<Punishment> find(UUID uuid, String ip) {
        long now = System.currentTimeMillis();
        if (uuid != null) {
            Punishment punishment = accountMutes.get(uuid);
            // The account mute is checked first, so it wins over an IP mute.
            if (punishment != null && punishment.currentlyActive(now)) {
                return Optional.of(punishment);
            }
            // Found but inactive or expired: drop it so later lookups skip it, unless a new mute
            // has replaced it meanwhile.
            if (punishment != null) {
                accountMutes.remove(uuid, punishment);
            }
        }
        if (ip != null && !ip.isBlank()) {
            // Keys are normalized on both put and lookup so different spellings of one IP match.
            String normalized = IpUtil.normalize(ip);
            Punishment punishment = ipMutes.get(normalized);
            if (punishment != null && punishment.currentlyActive(now)) {
                return Optional.of(punishment);
            }
            if (punishment != null) {
                ipMutes.remove(normalized, punishment);
            }
        }
        return Optional.empty();
    }

    /**
     * An account mute is stored under its UUID and an IP mute under its IP, as refreshMuteCache
     * leaves them; a later put on a key replaces the earlier entry.
     */
    public void put(Punishment punishment) {
        if (punishment.targetUuid() != null) {
            accountMutes.put(punishment.targetUuid(), punishment);
        }
        if (punishment.type().isIpBased() && punishment.targetIp() != null && !punishment.targetIp().isBlank()) {
            ipMutes.put(IpUtil.normalize(punishment.targetIp()), punishment);
        }
    }

    /**
     * Leaves any IP entry of the same punishment in place.
     */
    public void removeAccount(UUID uuid) {
        if (uuid != null) {
            accountMutes.remove(uuid);
        }
    }

    public void removeIp(String ip) {
        if (ip != null && !ip.isBlank()) {
            ipMutes.remove(IpUtil.normalize(ip));
        }
    }

    /**
     * Drops every entry but those of the given UUIDs and IPs.
     */
    public void retain(List<UUID> uuids, List<String> ips) {
        accountMutes.keySet().retainAll(uuids);
        ipMutes.keySet().retainAll(ips.stream().map(IpUtil::normalize).toList());
    }

    public void clear() {
        accountMutes.clear();
        ipMutes.clear();
    }
}

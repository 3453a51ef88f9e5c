/*
 * Ties a UUID and name to an IP with firstSeen, lastSeen and count values; firstSeen has no
 * get-style accessor.
 */
package it.bad0320.badbans.model;

import java.util.UUID;

public record IpHistoryEntry(UUID uuid, String name, String ip, long firstSeen, long lastSeen, int count) {
    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public int getCount() {
        return count;
    }
}

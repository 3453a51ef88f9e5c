/*
 * Holds one punishment record and answers time questions about it from millisecond timestamps,
 * where an expiry of zero or less means permanent.
 */
package it.bad0320.badbans.model;

import java.util.UUID;

public record Punishment(
    String id,
    PunishmentType type,
    UUID targetUuid,
    String targetName,
    String targetIp,
    String reason,
    UUID staffUuid,
    String staffName,
    String server,
    long createdAt,
    long expiresAt,
    boolean active,
    long removedAt,
    String removedBy,
    String removalReason
) {

    public boolean permanent() {
        return expiresAt <= 0L;
    }

    public boolean expired(long nowMillis) {
        // With expiresAt 1000, a now of 1000 counts as expired and 999 does not.
        return !permanent() && expiresAt <= nowMillis;
    }

    public boolean currentlyActive(long nowMillis) {
        return active && !expired(nowMillis);
    }

    public String shortId() {
        if (id == null || id.isBlank()) {
            return "UNKNOWN";
        }
        // A 36-character id with a hyphen after its first character is cut to its first 8
        // characters; other ids come back whole.
        if (id.length() == 36 && id.indexOf('-') > 0) {
            return id.substring(0, 8);
        }
        return id;
    }
}

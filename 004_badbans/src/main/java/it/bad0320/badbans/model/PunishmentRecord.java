package it.bad0320.badbans.model;

import java.util.UUID;

/**
 * One stored punishment. expiresAt 0 means no expiry, removedAt 0 means not removed. The get-style
 * accessors mirror the record components for callers using bean-style names.
 */
public record PunishmentRecord(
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
    public String getPunishmentId() {
        return id;
    }

    public PunishmentType getType() {
        return type;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public String getReason() {
        return reason;
    }

    public UUID getStaffUuid() {
        return staffUuid;
    }

    public String getStaffName() {
        return staffName;
    }

    public String getServer() {
        return server;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean getActive() {
        return active;
    }

    public long getRemovedAt() {
        return removedAt;
    }

    public String getRemovedBy() {
        return removedBy;
    }

    public String getRemovalReason() {
        return removalReason;
    }

    /**
     * Active and not lapsed: an expiry of zero or below never ends, a timed record lapses once now
     * reaches expiresAt.
     */
    public boolean isInForceAt(long now) {
        return active && (expiresAt <= 0L || expiresAt > now);
    }

    /**
     * Null or blank ids show as UNKNOWN; 36-character dashed ids shorten to their first 8
     * characters.
     */
    public String getShortId() {
        if (id == null || id.isBlank()) {
            return "UNKNOWN";
        }
        if (id.length() == 36 && id.indexOf('-') > 0) {
            return id.substring(0, 8);
        }
        return id;
    }
}

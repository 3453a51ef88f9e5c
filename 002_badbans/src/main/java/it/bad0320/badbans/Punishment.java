/*
 * Holds one stored punishment. The constructor takes every value, the removal ones included, so a
 * record read back from the store keeps its lifted state. current(now) decides whether it still
 * applies. remove() is the only code here that changes a field: it turns active off and records
 * when, by whom and why.
 */
package it.bad0320.badbans;

import java.util.UUID;

/**
 * One punishment as kept in the store. The identity, target, staff and timing fields are fixed;
 * only the removal fields change, through remove().
 */
public final class Punishment {
    private final String id;
    private final PunishmentType type;
    private final UUID targetUuid;
    private final String targetName;
    private final String targetIp;
    private final String reason;
    private final UUID staffUuid;
    private final String staffName;
    private final long createdAt;
    /**
     * Epoch milliseconds, with 0 meaning permanent, as current() reads it.
     */
    private final long expiresAt;
    /**
     * Stays true after the expiry passes; only remove() sets it to false. An expired punishment is
     * therefore told apart by current(), not by this flag.
     */
    private boolean active;
    private long removedAt;
    private String removedBy;
    private String removalReason;

    public Punishment(String id, PunishmentType type, UUID targetUuid, String targetName, String targetIp, String reason,
                      UUID staffUuid, String staffName, long createdAt, long expiresAt, boolean active,
                      long removedAt, String removedBy, String removalReason) {
        this.id = id;
        this.type = type;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.targetIp = targetIp;
        this.reason = reason;
        this.staffUuid = staffUuid;
        this.staffName = staffName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.active = active;
        this.removedAt = removedAt;
        this.removedBy = removedBy;
        this.removalReason = removalReason;
    }

    public String id() { return id; }
    public PunishmentType type() { return type; }
    public UUID targetUuid() { return targetUuid; }
    public String targetName() { return targetName; }
    public String targetIp() { return targetIp; }
    public String reason() { return reason; }
    public UUID staffUuid() { return staffUuid; }
    public String staffName() { return staffName; }
    public long createdAt() { return createdAt; }
    public long expiresAt() { return expiresAt; }
    public boolean active() { return active; }
    public long removedAt() { return removedAt; }
    public String removedBy() { return removedBy; }
    public String removalReason() { return removalReason; }

    /**
     * Active and not yet expired at now; an expiry of 0 never expires.
     */
    public boolean current(long now) {
        // The expiry is exclusive. With expiresAt 1000, current(999) is true and current(1000) is
        // false.
        return active && (expiresAt == 0 || expiresAt > now);
    }

    /**
     * Lifts the punishment; the record stays in the history as inactive.
     */
    public void remove(long now, String by, String reason) {
        // Nothing checks that the punishment was still active, so a second call overwrites the
        // first removal's time, staff and reason.
        this.active = false;
        this.removedAt = now;
        this.removedBy = by;
        this.removalReason = reason;
    }
}

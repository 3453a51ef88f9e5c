/*
 * A player's UUID, name and last known IP, with get-style accessors mirroring the record
 * components.
 */
package it.bad0320.badbans.model;

import java.util.UUID;

public record PlayerInfo(UUID uuid, String name, String lastIp) {
    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getLastIp() {
        return lastIp;
    }
}

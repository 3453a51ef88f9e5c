package it.bad0320.badbans.model;

import java.util.UUID;

/**
 * A target as typed, with whatever is already known about it: UUID, name and IP, each possibly
 * null.
 */
public record PlayerBan(String input, UUID uuid, String name, String ip) {

    public static PlayerBan of(String input, UUID uuid, String name, String ip) {
        return new PlayerBan(input, uuid, name, ip);
    }

    /**
     * An IP target has no UUID; the typed text serves as both name and IP.
     */
    public static PlayerBan ofIp(String input) {
        return new PlayerBan(input, null, input, input);
    }

    public String getInput() {
        return input;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }
}

/*
 * Carries raw target text with any resolved UUID, name and IP; an IP target reuses the raw text as
 * name and IP.
 */
package it.bad0320.badbans.model;

import java.util.UUID;

public record TargetInput(String raw, UUID knownUuid, String knownName, String knownIp) {

    public static TargetInput account(String raw, UUID uuid, String name, String ip) {
        return new TargetInput(raw, uuid, name, ip);
    }

    public static TargetInput ip(String raw) {
        return new TargetInput(raw, null, raw, raw);
    }
}

/*
 * The six punishment kinds that are stored and shown.
 */
package it.bad0320.badbans.model;

import java.util.Locale;

public enum PunishmentType {
    BAN,
    IP_BAN,
    MUTE,
    IP_MUTE,
    WARN,
    KICK;

    /**
     * Lowercase with hyphens for underscores, e.g. IP_BAN gives "ip-ban".
     */
    public String displayName() {
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}

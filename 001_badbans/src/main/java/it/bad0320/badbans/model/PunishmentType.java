/*
 * Lists the punishment kinds, splits them into account-based and IP-based groups, and gives each a
 * lowercase hyphenated label such as ip-ban.
 */
package it.bad0320.badbans.model;

public enum PunishmentType {
    BAN,
    IP_BAN,
    MUTE,
    IP_MUTE,
    WARN,
    KICK;

    public boolean isAccountBased() {
        return this == BAN || this == MUTE || this == WARN || this == KICK;
    }

    public boolean isIpBased() {
        return this == IP_BAN || this == IP_MUTE;
    }

    public String displayName() {
        return name().toLowerCase().replace('_', '-');
    }
}

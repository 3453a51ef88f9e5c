/*
 * Kinds of punishment, where isIp marks the two address-based kinds and display gives a lowercase,
 * space-separated label.
 */
package it.bad0320.badbans;

public enum PunishmentType {
    BAN,
    IP_BAN,
    MUTE,
    IP_MUTE,
    WARN,
    KICK;

    public boolean isIp() {
        return this == IP_BAN || this == IP_MUTE;
    }

    public String display() {
        return name().toLowerCase().replace('_', ' ');
    }
}

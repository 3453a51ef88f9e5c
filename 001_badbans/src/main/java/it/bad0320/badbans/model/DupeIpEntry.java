/*
 * Pairs one IP history row with a list of active punishments; has reports whether any of them is
 * of the given type.
 */
package it.bad0320.badbans.model;

import java.util.List;

public record DupeIpEntry(IpHistoryEntry identity, List<Punishment> activePunishments) {

    public boolean has(PunishmentType type) {
        for (Punishment punishment : activePunishments) {
            if (punishment.type() == type) {
                return true;
            }
        }
        return false;
    }
}

/*
 * One IP history row paired with the punishments given as active for it.
 */
package it.bad0320.badbans.model;

import java.util.List;

public record DupeEntry(IpHistoryEntry entry, List<PunishmentRecord> activePunishments) {

    public IpHistoryEntry getEntry() {
        return entry;
    }

    /**
     * True on the first record of that type; an empty list gives false.
     */
    public boolean hasActive(PunishmentType type) {
        for (PunishmentRecord punishment : activePunishments) {
            if (punishment.getType() == type) {
                return true;
            }
        }
        return false;
    }
}

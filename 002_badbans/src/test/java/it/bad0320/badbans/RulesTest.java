package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules under the jobs: how a command reads its time, how ids are made and matched, and which
 * records the store matches to a player or an address.
 */
class RulesTest extends ConsoleTest {
    @Test
    void aTimeIsReadOnlyInItsPlaceAndInTheUnitsOffered() {
        run("join Rio 10.20.0.1", "join Rey 10.20.0.2");
        List<String> out = run("/mute Rio 7d griefing", "/warn Rio 7d late", "/check Rio");
        has(out, "§7reason: §fgriefing §8| §7expires: §f20", "§7reason: §f7d late §8| §7expires: §fPermanent");
        has(run("/mute Rey griefing hard", "/check Rey"), "§7reason: §fgriefing hard §8| §7expires: §fPermanent");
        out = run("/tempban Rey perm", "/tempban Rey 10", "/tempban Rey 0m", "/tempban Rey 2w", "/tempmute Rey 1H caps", "/check Rey");
        assertEquals(4, count(out, "§cInvalid or missing temporary duration."), out.toString());
        has(out, "§7reason: §fcaps §8| §7expires: §f20");
    }

    @Test
    void idsCarryTheNameOrIpTypeAndUnwarnMatchesTheirStart() {
        run("join Steve_99 10.21.0.1", "join Al 10.21.0.2");
        List<String> out = run("/warn Steve_99", "/warn Steve_99", "/warn Al", "/ipmute 10.21.0.3", "/ipban 10.21.0.4");
        String first = null;
        for (String line : out) {
            if (line.startsWith("[console] §aWarned §fSteve_99")) first = line.substring(line.indexOf('#'));
        }
        assertTrue(first != null && first.matches("#STEV\\d{4}"), out.toString());
        assertEquals(1, count(out, "§aWarned §fAl §7#ALXX"));
        has(out, "§7#IPMT", "§7#IPBN");
        has(run("/unwarn Steve_99 " + first.toLowerCase()), "§aRemoved §f1 §awarning(s)");
        has(run("/unwarn Steve_99 #STEV"), "§aRemoved §f1 §awarning(s)");
    }

    @Test
    void theStoreMatchesAccountsByUuidAndAddressesInAnySpelling() {
        run("join Pat 10.22.0.1", "join Pam 10.22.0.1", "/ban Pam", "/ipmute Pat", "/ipban ::ffff:10.22.0.1");
        // An account ban outranks the IP ban at login; another account's ban on the same IP stays its own.
        has(run("join Pam 10.22.0.1", "join Zoe 10.22.0.1"), "[login refused] Pam: §cYou are banned.", "[login refused] Zoe: §cYou are IP banned.");
        List<String> out = run("/check Pat");
        has(out, "§cip mute §aACTIVE", "§cip ban §aACTIVE");
        assertEquals(0, count(out, "§cban §aACTIVE"), out.toString());
        has(run("/unbanip 10.22.0.1", "join Zoe 10.22.0.1"), "Zoe joined the game");
    }
}

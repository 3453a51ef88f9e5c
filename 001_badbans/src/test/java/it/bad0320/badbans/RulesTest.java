/*
 * Unit checks that need no server. DurationParser turns a typed time into a Duration and an expiry
 * time, and PunishmentIdFactory builds an id from a target and a type.
 */
package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.util.DurationParser;
import it.bad0320.badbans.util.PunishmentIdFactory;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The rules under the punishment commands: how a time is read and how an id is made.
 */
class RulesTest {

    @Test
    void durationsParseUnitsAndPermanentWordsAndRejectTheRest() {
        assertEquals(Optional.of(Duration.ofMinutes(30)), DurationParser.parse("30m"));
        // Units ignore case, and the month and year units count as 60 and 365 days in these
        // checks.
        assertEquals(Optional.of(Duration.ofDays(14)), DurationParser.parse("2WEEKS"));
        assertEquals(Optional.of(Duration.ofDays(60)), DurationParser.parse("2mo"));
        assertEquals(Optional.of(Duration.ofDays(365)), DurationParser.parse("1y"));
        assertEquals(Optional.of(Duration.ZERO), DurationParser.parse("Forever"));
        // A space between number and unit, a plain word, and a negative number are all rejected.
        assertEquals(Optional.empty(), DurationParser.parse("30 m"));
        assertEquals(Optional.empty(), DurationParser.parse("griefing"));
        assertEquals(Optional.empty(), DurationParser.parse("-5m"));
        // The expiry is start plus duration: 1000 + 30000 = 31000 ms.
        assertEquals(31_000L, DurationParser.toExpiryMillis(Duration.ofSeconds(30), 1_000L));
        assertEquals(0L, DurationParser.toExpiryMillis(Duration.ZERO, 1_000L));
    }

    @Test
    void idsTakeConsonantsOfTheNameOrATypeWordAndFourDigits() {
        // The capitals, the underscore and the vowels of the name are dropped, so "JohnSmith" and
        // "john_smith" give the same letters.
        assertTrue(PunishmentIdFactory.create("JohnSmith", PunishmentType.BAN).matches("#JHNS\\d{4}"));
        assertTrue(PunishmentIdFactory.create("john_smith", PunishmentType.MUTE).matches("#JHNS\\d{4}"));
        assertTrue(PunishmentIdFactory.create("Al", PunishmentType.WARN).matches("#LALX\\d{4}"));
        // For IP targets and a null target, the letters come from a word for the punishment type
        // instead of the name.
        assertTrue(PunishmentIdFactory.create("10.0.0.1", PunishmentType.IP_BAN).matches("#IPBN\\d{4}"));
        assertTrue(PunishmentIdFactory.create("::1", PunishmentType.IP_MUTE).matches("#IPMT\\d{4}"));
        assertTrue(PunishmentIdFactory.create(null, PunishmentType.KICK).matches("#KICK\\d{4}"));
    }
}

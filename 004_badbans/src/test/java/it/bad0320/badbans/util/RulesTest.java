/*
 * Checks, with fixed inputs and explicit millisecond clocks, how duration tokens are parsed,
 * punishment ids are built, IP spellings are normalised and recognised, and a record's flags and
 * times become status and remaining-time text.
 */
package it.bad0320.badbans.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.model.PunishmentType;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The rules the commands rest on: times, ids, IP spellings and the status shown. */
class RulesTest {
  @Test
  void durationsParseOneTokenAndPermanentIsZero() {
    assertEquals(Optional.of(Duration.ofMinutes(30)), DurationParser.parse("30m"));
    assertEquals(Optional.of(Duration.ofDays(14)), DurationParser.parse("2Weeks"));
    // A month counts as 30 days and a year as 365, so 2mo gives 60 days.
    assertEquals(Optional.of(Duration.ofDays(60)), DurationParser.parse("2mo"));
    assertEquals(Optional.of(Duration.ofDays(365)), DurationParser.parse("1y"));
    assertEquals(Optional.of(Duration.ZERO), DurationParser.parse("PERM"));
    assertEquals(Optional.empty(), DurationParser.parse("30 m"));
    assertEquals(Optional.empty(), DurationParser.parse("griefing"));
    // Expiry is start plus duration: 1,000 + 30,000 = 31,000 ms, while a zero duration gives 0
    // rather than 1,000.
    assertEquals(31_000L, DurationParser.expiryFrom(Duration.ofSeconds(30), 1_000L));
    assertEquals(0L, DurationParser.expiryFrom(Duration.ZERO, 1_000L));
  }

  @Test
  void idsTakeConsonantsOfTheNameOrTheTypeAndFourDigits() {
    assertTrue(PunishmentIdGenerator.generateId("JohnSmith", PunishmentType.BAN).matches("#JHNS\\d{4}"));
    // Al has too few consonants yet still yields four letters, and an IP or a null name takes its
    // letters from the type.
    assertTrue(PunishmentIdGenerator.generateId("Al", PunishmentType.MUTE).matches("#LALX\\d{4}"));
    assertTrue(PunishmentIdGenerator.generateId("10.0.0.1", PunishmentType.IP_BAN).matches("#IPBN\\d{4}"));
    assertTrue(PunishmentIdGenerator.generateId(null, PunishmentType.WARN).matches("#WARN\\d{4}"));
  }

  @Test
  void ipSpellingsOfOneAddressNormaliseAlikeAndNamesAreNoIps() {
    assertEquals("10.0.0.1", IpAddresses.normalize(" 010.000.000.001 "));
    assertEquals("10.0.0.1", IpAddresses.normalize("::ffff:10.0.0.1"));
    assertEquals("2001:db8::1", IpAddresses.normalize("2001:DB8:0:0:0:0:0:1"));
    assertEquals("::1", IpAddresses.normalize("[0:0:0:0:0:0:0:1]"));
    // Only the longest zero run is compressed: the trailing four groups, not the earlier pair.
    assertEquals("1:0:0:1::", IpAddresses.normalize("1:0:0:1:0:0:0:0"));
    assertTrue(IpAddresses.isIpAddress("255.255.255.255"));
    for (String notIp : new String[] {"256.1.1.1", "1.2.3", "localhost", "Steve", "1::2::3", "1:2:3:4:5:6:7:8:9", ""}) {
      assertFalse(IpAddresses.isIpAddress(notIp), notIp);
    }
    assertEquals("steve", IpAddresses.normalize(" Steve"));
  }

  @Test
  void statusAndRemainingTimeFollowExpiryAndRemoval() {
    // Removal wins over expiry, and an active record counts as Expired once now reaches expiresAt,
    // here 5,000 at 5,000.
    assertEquals("Active", TextFormatter.statusOf(record(true, 0L), 5_000L));
    assertEquals("Expired", TextFormatter.statusOf(record(true, 5_000L), 5_000L));
    assertEquals("Removed", TextFormatter.statusOf(record(false, 0L), 5_000L));
    assertEquals("Permanent", TextFormatter.formatRemaining(0L, 5_000L));
    // 90,061,000 ms is 1 d + 1 h + 1 min + 1 s, and the seconds are not shown beside larger units.
    assertEquals("1d 1h 1m", TextFormatter.formatRemaining(90_061_000L, 0L));
    assertEquals("59s", TextFormatter.formatRemaining(59_000L, 0L));
    assertEquals("Expired", TextFormatter.formatRemaining(1_000L, 1_000L));
    // Codes match in either case, while &z, which is no color code, stays as written.
    assertEquals("§cHi §lBob&z", TextFormatter.applyPlaceholdersColored("&cHi &L{name}&z", Map.of("name", "Bob")));
  }

  private static PunishmentRecord record(boolean active, long expiresAt) {
    return new PunishmentRecord("#ABCD1234", PunishmentType.BAN, null, "Bob", null, "r", null, "CONSOLE", "s", 1_000L, expiresAt, active, 0L, null, null);
  }
}

/*
 * Turns command-style duration text such as "30m" or "2weeks" into a Duration, and a Duration into
 * an absolute expiry timestamp. parse returns empty for unreadable input and Duration.ZERO for the
 * permanent keywords. toExpiryMillis maps that zero, and any negative value, to 0L, so "permanent"
 * stays the same marker from parsing through to stored expiry.
 */
package it.bad0320.badbans.util;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    /**
     * Anchored at both ends, so "5mo" backtracks past the one-letter "m" and is read as months
     * instead of failing on the trailing "o".
     */
    private static final Pattern TOKEN = Pattern.compile("^(\\d+)(s|sec|second|seconds|m|min|minute|minutes|h|hour|hours|d|day|days|w|week|weeks|mo|month|months|y|year|years)$", Pattern.CASE_INSENSITIVE);

    private DurationParser() {}

    public static Optional<Duration> parse(String input) {
        if (input == null || input.isBlank()) return Optional.empty();
        // Trimming and lowercasing first means " 2H " becomes "2h" and matches. It also lets the
        // keyword checks and the switch below compare lowercase literals only.
        String value = input.trim().toLowerCase(Locale.ROOT);
        // Permanent punishments are represented by a zero duration
        if (value.equals("perm") || value.equals("permanent") || value.equals("forever")) {
            return Optional.of(Duration.ZERO);
        }
        Matcher matcher = TOKEN.matcher(value);
        if (!matcher.matches()) return Optional.empty();
        // A digit run too large for a long makes parseLong throw NumberFormatException, which
        // propagates instead of giving an empty result.
        long amount = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2).toLowerCase(Locale.ROOT);
        Duration duration = switch (unit) {
            case "s", "sec", "second", "seconds" -> Duration.ofSeconds(amount);
            case "m", "min", "minute", "minutes" -> Duration.ofMinutes(amount);
            case "h", "hour", "hours" -> Duration.ofHours(amount);
            case "d", "day", "days" -> Duration.ofDays(amount);
            // Calendar units are fixed day counts: 7 per week, 30 per month and 365 per year. For
            // example, "3mo" gives 90 days whatever the current month.
            case "w", "week", "weeks" -> Duration.ofDays(amount * 7L);
            case "mo", "month", "months" -> Duration.ofDays(amount * 30L);
            case "y", "year", "years" -> Duration.ofDays(amount * 365L);
            // Not reachable through parse, because the regex admits only the units listed above.
            default -> throw new IllegalStateException("Unexpected unit: " + unit);
        };
        return Optional.of(duration);
    }

    public static long toExpiryMillis(Duration duration, long now) {
        // A return of 0 means "never expires". For example, now=1000 with a 5-second duration
        // gives 6000.
        if (duration == null || duration.isZero() || duration.isNegative()) return 0L;
        return now + duration.toMillis();
    }
}

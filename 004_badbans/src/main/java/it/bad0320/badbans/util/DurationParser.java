package it.bad0320.badbans.util;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a single token such as "30m" or "2weeks", or a permanent keyword. Number and unit must
 * touch, so "30 m" is rejected.
 */
public final class DurationParser {
    private static final Pattern TOKEN = Pattern.compile("^(\\d+)(s|sec|second|seconds|m|min|minute|minutes|h|hour|hours|d|day|days|w|week|weeks|mo|month|months|y|year|years)$", Pattern.CASE_INSENSITIVE);

    private DurationParser() {
    }

    /**
     * "perm", "permanent" and "forever" give a zero duration, which means permanent. Anything
     * else that does not match is empty.
     */
    public static Optional<Duration> parse(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        String value = input.trim().toLowerCase(Locale.ROOT);
        if (value.equals("perm") || value.equals("permanent") || value.equals("forever")) {
            return Optional.of(Duration.ZERO);
        }
        Matcher matcher = TOKEN.matcher(value);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        long amount = Long.parseLong(matcher.group(1));
        // Weeks, months and years are fixed day counts: 7, 30 and 365.
        Duration duration = switch (matcher.group(2)) {
            case "s", "sec", "second", "seconds" -> Duration.ofSeconds(amount);
            case "m", "min", "minute", "minutes" -> Duration.ofMinutes(amount);
            case "h", "hour", "hours" -> Duration.ofHours(amount);
            case "d", "day", "days" -> Duration.ofDays(amount);
            case "w", "week", "weeks" -> Duration.ofDays(amount * 7L);
            case "mo", "month", "months" -> Duration.ofDays(amount * 30L);
            default -> Duration.ofDays(amount * 365L);
        };
        return Optional.of(duration);
    }

    /**
     * Returns absolute epoch millis, with 0 meaning no expiry. For example, now=1000 and 30s gives
     * 31000.
     */
    public static long expiryFrom(Duration duration, long now) {
        if (duration == null || duration.isZero() || duration.isNegative()) {
            return 0L;
        }
        return now + duration.toMillis();
    }
}

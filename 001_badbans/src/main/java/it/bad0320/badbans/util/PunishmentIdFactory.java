/*
 * Builds punishment IDs of the form "#" plus a four-letter prefix plus a four-digit random number.
 * The prefix comes from the punishment type when there is no name, from an IP-specific code when
 * the target is an address, and otherwise from the consonants of the player name. The later steps
 * are fallbacks that fill any remaining gap, ending with 'X' padding.
 */
package it.bad0320.badbans.util;

import it.bad0320.badbans.model.PunishmentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class PunishmentIdFactory {
    private PunishmentIdFactory() {}

    public static String create(String targetName, PunishmentType type) {
        // The upper bound is exclusive, so the number is 1000–9999 and always four digits.
        int number = ThreadLocalRandom.current().nextInt(1000, 10000);
        return "#" + prefix(targetName, type) + number;
    }

    private static String prefix(String targetName, PunishmentType type) {
        if (targetName == null || targetName.isBlank()) {
            return switch (type) {
                case KICK -> "KICK";
                case WARN -> "WARN";
                case MUTE -> "MUTE";
                case IP_MUTE -> "IPMT";
                case IP_BAN -> "IPBN";
                default -> "BANX";
            };
        }
        if (IpUtil.isIp(targetName)) {
            return switch (type) {
                case IP_BAN -> "IPBN";
                case IP_MUTE -> "IPMT";
                default -> "IPXX";
            };
        }
        // Split camel case and non-alphanumeric separators into words
        String spaced = targetName.replaceAll("([a-z])([A-Z])", "$1 $2").replaceAll("[^A-Za-z0-9]+", " ").trim();
        List<String> words = new ArrayList<>();
        if (!spaced.isBlank()) {
            for (String word : spaced.split("\\s+")) {
                if (!word.isBlank()) words.add(word);
            }
        }
        StringBuilder builder = new StringBuilder(4);
        // The limits are total builder lengths, not per-word counts. For "Dark Knight", up to
        // three consonants come from the first word ("DRK") and the second word then fills up to
        // four ("DRKK").
        if (words.size() >= 2) {
            appendConsonants(builder, words.get(0), 3);
            appendConsonants(builder, words.get(1), 4);
        }
        // A single word like "Steve" skips the step above and yields "STV" here. The
        // letters-and-digits pass then restarts from the beginning of the name and adds "S",
        // giving "STVS".
        if (builder.length() < 4) {
            appendConsonants(builder, spaced, 4);
        }
        if (builder.length() < 4) {
            appendLettersAndDigits(builder, spaced, 4);
        }
        // Names with no ASCII letters or digits end up entirely as 'X' padding.
        while (builder.length() < 4) {
            builder.append('X');
        }
        return builder.substring(0, 4).toUpperCase(Locale.ROOT);
    }

    private static void appendConsonants(StringBuilder builder, String value, int limit) {
        for (int i = 0; i < value.length() && builder.length() < limit; i++) {
            char ch = Character.toUpperCase(value.charAt(i));
            // Only ASCII A–Z counts, with Y treated as a consonant. Accented and other non-ASCII
            // letters are skipped.
            if (ch >= 'A' && ch <= 'Z' && "AEIOU".indexOf(ch) < 0) {
                builder.append(ch);
            }
        }
    }

    private static void appendLettersAndDigits(StringBuilder builder, String value, int limit) {
        for (int i = 0; i < value.length() && builder.length() < limit; i++) {
            char ch = Character.toUpperCase(value.charAt(i));
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                builder.append(ch);
            }
        }
    }
}

package it.bad0320.badbans.util;

import it.bad0320.badbans.model.PunishmentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class PunishmentIdGenerator {
    private PunishmentIdGenerator() {
    }

    /**
     * Ids are "#", four characters and a random 1000-9999 number, e.g. "#JHNS4821". Nothing here
     * checks for collisions; PunishmentManager retries against storage.
     */
    public static String generateId(String targetName, PunishmentType type) {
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
        if (IpAddresses.isIpAddress(targetName)) {
            return switch (type) {
                case IP_BAN -> "IPBN";
                case IP_MUTE -> "IPMT";
                default -> "IPXX";
            };
        }
        // Camel case and non-alphanumeric separators split the name into words.
        String spaced = targetName.replaceAll("([a-z])([A-Z])", "$1 $2").replaceAll("[^A-Za-z0-9]+", " ").trim();
        List<String> words = new ArrayList<>();
        for (String word : spaced.split("\\s+")) {
            if (!word.isBlank()) {
                words.add(word);
            }
        }
        StringBuilder builder = new StringBuilder(4);
        // The first word gives up to 3 consonants and the second fills to 4, so "John Smith" gives
        // "JHNS". Y counts as a consonant.
        if (words.size() >= 2) {
            appendConsonants(builder, words.get(0), 3);
            appendConsonants(builder, words.get(1), 4);
        }
        if (builder.length() < 4) {
            appendConsonants(builder, spaced, 4);
        }
        // Names short on consonants take letters and digits next, possibly repeating some, and
        // are padded with X: "Al" gives "LALX".
        if (builder.length() < 4) {
            appendLettersAndDigits(builder, spaced, 4);
        }
        while (builder.length() < 4) {
            builder.append('X');
        }
        return builder.substring(0, 4).toUpperCase(Locale.ROOT);
    }

    private static void appendConsonants(StringBuilder builder, String value, int limit) {
        for (int i = 0; i < value.length() && builder.length() < limit; i++) {
            char ch = Character.toUpperCase(value.charAt(i));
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

package it.bad0320.badbans.util;

import it.bad0320.badbans.model.PunishmentRecord;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

/**
 * Colour codes, placeholders and the time and status texts shown in chat, kick screens and the web
 * page. An expiry of 0 or below is shown as "Permanent".
 */
public final class TextFormatter {
    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private TextFormatter() {
    }

    /**
     * Turns "&c" style codes into section-sign codes; an "&" not followed by a code stays. Null
     * gives an empty string.
     */
    public static String colorize(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * Replaces every "{key}" with its value and leaves colour codes alone; a null value becomes an
     * empty string.
     */
    public static String applyPlaceholders(String template, Map<String, String> placeholders) {
        if (template == null) {
            return "";
        }
        String result = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }

    /**
     * Replaces the placeholders, then colours the result.
     */
    public static String applyPlaceholdersColored(String template, Map<String, String> placeholders) {
        return colorize(applyPlaceholders(template, placeholders));
    }

    /**
     * Date in the server's time zone, e.g. "2025-03-01".
     */
    public static String formatDate(long millis) {
        return millis <= 0L ? "Permanent" : DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Date and time in the server's time zone, e.g. "2025-03-01 14:05".
     */
    public static String formatDateTime(long millis) {
        return millis <= 0L ? "Permanent" : DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Time from "from" to expiresAt, e.g. "6d 23h 59m"; "Expired" once from reaches expiresAt.
     * Spans under a minute show seconds.
     */
    public static String formatRemaining(long expiresAt, long from) {
        if (expiresAt <= 0L) {
            return "Permanent";
        }
        long seconds = (expiresAt - from) / 1000L;
        if (seconds <= 0L) {
            return "Expired";
        }
        StringBuilder builder = new StringBuilder();
        appendUnit(builder, seconds / 86400L, "d");
        appendUnit(builder, seconds % 86400L / 3600L, "h");
        appendUnit(builder, seconds % 3600L / 60L, "m");
        if (builder.isEmpty()) {
            appendUnit(builder, seconds, "s");
        }
        return builder.toString();
    }

    private static void appendUnit(StringBuilder builder, long amount, String unit) {
        if (amount > 0L) {
            builder.append(builder.isEmpty() ? "" : " ").append(amount).append(unit);
        }
    }

    /**
     * "Active"; "Removed" for a record no longer flagged active (lifted, or a kick); or "Expired"
     * for one whose time ran out. Lowercased it is the web page's CSS class.
     */
    public static String statusOf(PunishmentRecord record, long now) {
        if (record.isInForceAt(now)) {
            return "Active";
        }
        return record.getActive() ? "Expired" : "Removed";
    }

    /**
     * Joins args from index start with spaces; nothing there gives the fallback.
     */
    public static String joinArgs(String[] args, int start, String fallback) {
        if (args == null || start >= args.length) {
            return fallback;
        }
        String joined = String.join(" ", Arrays.copyOfRange(args, start, args.length)).trim();
        return joined.isEmpty() ? fallback : joined;
    }

    /**
     * Escapes the five HTML special characters; null gives an empty string.
     */
    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&' -> builder.append("&amp;");
                case '<' -> builder.append("&lt;");
                case '>' -> builder.append("&gt;");
                case '"' -> builder.append("&quot;");
                case '\'' -> builder.append("&#39;");
                default -> builder.append(ch);
            }
        }
        return builder.toString();
    }
}

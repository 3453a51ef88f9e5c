package it.bad0320.badbans.util;

import it.bad0320.badbans.model.Punishment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Colour codes, placeholders and the time and status texts shown in chat, kick screens and the web
 * page. An expiry of 0 or below is shown as "Permanent".
 */
public final class Text {
    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private Text() {}

    /**
     * Turns "&c" style codes into section-sign codes; an "&" not followed by a code stays.
     */
    public static String color(String text) {
        if (text == null) return "";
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
     * Replaces every "{key}" with its value, then colours the result.
     */
    public static String apply(String template, Map<String, String> placeholders) {
        return color(plainApply(template, placeholders));
    }

    /**
     * Replaces every "{key}" with its value and leaves colour codes alone; a null value becomes an
     * empty string.
     */
    public static String plainApply(String template, Map<String, String> placeholders) {
        if (template == null) return "";
        String result = template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }

    /**
     * Escapes the five HTML special characters; null gives an empty string.
     */
    public static String escapeHtml(String text) {
        if (text == null) return "";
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

    /**
     * Date and time in the server's time zone, e.g. "2025-03-01 14:05".
     */
    public static String formatTime(long millis) {
        if (millis <= 0L) return "Permanent";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    public static String formatShortDate(long millis) {
        if (millis <= 0L) return "Permanent";
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /**
     * Time from "from" to expiresAt, e.g. "6d 23h 59m"; "Permanent" for no expiry and "Expired"
     * once from reaches expiresAt. Spans under a minute show seconds.
     */
    public static String formatRemaining(long expiresAt, long from) {
        if (expiresAt <= 0L) return "Permanent";
        long seconds = (expiresAt - from) / 1000L;
        if (seconds <= 0L) return "Expired";
        long days = seconds / 86400L;
        long hours = seconds % 86400L / 3600L;
        long minutes = seconds % 3600L / 60L;
        StringBuilder builder = new StringBuilder();
        if (days > 0) builder.append(days).append("d ");
        if (hours > 0) builder.append(hours).append("h ");
        if (minutes > 0) builder.append(minutes).append("m ");
        if (builder.length() == 0) builder.append(seconds).append("s ");
        return builder.toString().trim();
    }

    /**
     * "Active", "Removed" for a punishment no longer flagged active (lifted, or a kick), or
     * "Expired" for one whose time ran out. Lowercased it is the web page's CSS class.
     */
    public static String formatStatus(Punishment punishment, long now) {
        if (punishment.currentlyActive(now)) return "Active";
        return punishment.active() ? "Expired" : "Removed";
    }

    /**
     * Joins args from index start with spaces; nothing there gives the default.
     */
    public static String joinReason(String[] args, int start, String defaultReason) {
        if (args == null || start >= args.length) return defaultReason;
        String reason = String.join(" ", Arrays.copyOfRange(args, start, args.length)).trim();
        return reason.isEmpty() ? defaultReason : reason;
    }
}

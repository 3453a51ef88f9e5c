package it.bad0320.badbans;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text, address, date and duration helpers shared by the commands, the manager and the store.
 */
public final class Util {
    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private Util() {}

    /**
     * Turns "&" colour codes into "§" codes, e.g. "&cHi" becomes "§cHi"; an "&" before any other
     * character stays as typed.
     */
    public static String color(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * True for an IPv4 literal (four parts of 0 to 255) or an IPv6 literal. Host names are never
     * looked up: only text with a colon, made of hex digits, dots and colons and not starting with a
     * dot, is handed to InetAddress, which parses such text as a literal.
     */
    public static boolean isIp(String value) {
        if (value == null) return false;
        String text = value.trim();
        if (text.indexOf(':') < 0) return ipv4(text) != null;
        if (!text.matches("[0-9A-Fa-f:][0-9A-Fa-f:.]*")) return false;
        try {
            InetAddress.getByName(text);
            return true;
        } catch (UnknownHostException exception) {
            return false;
        }
    }

    /**
     * Gives "" for null or blank text. An IP literal gets one spelling ("/1.2.3.4" and "[::1]" are
     * unwrapped, IPv6 is written in full, IPv4-mapped IPv6 becomes IPv4); other text is only
     * trimmed and lower-cased, never resolved.
     */
    public static String normalizeIp(String ip) {
        if (ip == null || ip.trim().isEmpty()) return "";
        String text = ip.trim();
        if (text.startsWith("/")) text = text.substring(1);
        if (text.startsWith("[") && text.endsWith("]")) text = text.substring(1, text.length() - 1);
        if (!isIp(text)) return text.toLowerCase(Locale.ROOT);
        if (text.indexOf(':') < 0) return ipv4(text);
        try {
            return InetAddress.getByName(text).getHostAddress();
        } catch (UnknownHostException exception) {
            return text.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm" in the server's time zone.
     */
    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(millis));
    }

    /**
     * Time left until expiresAt, e.g. "6d 23h 59m"; "Permanent" for 0 and "Expired" once passed.
     */
    public static String remaining(long expiresAt) {
        if (expiresAt == 0) return "Permanent";
        long left = expiresAt - System.currentTimeMillis();
        if (left <= 0) return "Expired";
        long seconds = left / 1000L;
        long days = seconds / 86400L;
        long hours = seconds % 86400L / 3600L;
        long minutes = seconds % 3600L / 60L;
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append("d ");
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m ");
        if (out.length() == 0) out.append(seconds % 60L).append("s ");
        return out.toString().trim();
    }

    /**
     * Joins args from start with single spaces; the fallback is used when nothing is left.
     */
    public static String join(String[] args, int start, String fallback) {
        StringBuilder out = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (out.length() > 0) out.append(' ');
            out.append(args[i]);
        }
        return out.length() == 0 ? fallback : out.toString();
    }

    /**
     * "perm" gives 0 (permanent); a whole number with m, h or d gives milliseconds, e.g. "10m"
     * 600,000 and "7d" 604,800,000, clamped to Long.MAX_VALUE; anything else gives -1.
     */
    public static long durationMillis(String text) {
        if (text == null) return -1L;
        String value = text.trim().toLowerCase(Locale.ROOT);
        if (value.equals("perm")) return 0L;
        if (!value.matches("[0-9]+[mhd]")) return -1L;
        long unit;
        char suffix = value.charAt(value.length() - 1);
        if (suffix == 'm') unit = 60_000L;
        else if (suffix == 'h') unit = 3_600_000L;
        else unit = 86_400_000L;
        long amount;
        try {
            amount = Long.parseLong(value.substring(0, value.length() - 1));
        } catch (NumberFormatException exception) {
            return Long.MAX_VALUE;
        }
        return amount > Long.MAX_VALUE / unit ? Long.MAX_VALUE : amount * unit;
    }

    /**
     * Returns the IPv4 text with each part as a plain number, or null when it is not IPv4.
     */
    private static String ipv4(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) return null;
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}")) return null;
            int value = Integer.parseInt(part);
            if (value > 255) return null;
            if (out.length() > 0) out.append('.');
            out.append(value);
        }
        return out.toString();
    }
}

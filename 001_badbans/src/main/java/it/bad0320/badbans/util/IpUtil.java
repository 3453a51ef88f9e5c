package it.bad0320.badbans.util;

import java.util.Arrays;
import java.util.Locale;

/**
 * IPv4 and IPv6 literals, parsed here by hand so that a name is never looked up. normalize gives
 * one spelling per address: "1.2.3.4" for IPv4 (also from "::ffff:1.2.3.4" and "001.2.3.4") and
 * the shortest lowercase form for IPv6, so "2001:DB8:0:0::1" and "2001:db8::1" compare equal.
 */
public final class IpUtil {
    private IpUtil() {}

    public static boolean isIp(String value) {
        return parse(value) != null;
    }

    /**
     * An input that is not an IP is only trimmed and lowercased; null gives an empty string.
     */
    public static String normalize(String value) {
        if (value == null) return "";
        int[] groups = parse(value);
        if (groups == null) return value.trim().toLowerCase(Locale.ROOT);
        if (groups.length == 4) return groups[0] + "." + groups[1] + "." + groups[2] + "." + groups[3];
        // An IPv4-mapped IPv6 address (::ffff:a.b.c.d) is the IPv4 address.
        boolean mapped = groups[5] == 0xffff;
        for (int i = 0; i < 5; i++) mapped &= groups[i] == 0;
        if (mapped) {
            return (groups[6] >> 8) + "." + (groups[6] & 0xff) + "." + (groups[7] >> 8) + "." + (groups[7] & 0xff);
        }
        // The longest run of two or more zero groups (the first one on a tie) becomes "::".
        int bestStart = -1;
        int bestLength = 1;
        for (int i = 0; i < 8; i++) {
            int length = 0;
            while (i + length < 8 && groups[i + length] == 0) length++;
            if (length > bestLength) {
                bestStart = i;
                bestLength = length;
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                builder.append("::");
                i += bestLength - 1;
                continue;
            }
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ':') builder.append(':');
            builder.append(Integer.toHexString(groups[i]));
        }
        return builder.toString();
    }

    /**
     * Four octets for IPv4, eight 16-bit groups for IPv6 (brackets allowed), or null.
     */
    private static int[] parse(String value) {
        if (value == null) return null;
        String text = value.trim();
        if (text.startsWith("[") && text.endsWith("]")) text = text.substring(1, text.length() - 1);
        if (text.isEmpty()) return null;
        return text.indexOf(':') >= 0 ? parseV6(text) : parseV4(text);
    }

    private static int[] parseV4(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) return null;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("\\d{1,3}")) return null;
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return null;
        }
        return octets;
    }

    private static int[] parseV6(String text) {
        int gap = text.indexOf("::");
        if (gap >= 0 && text.indexOf("::", gap + 1) >= 0) return null;
        String head = gap >= 0 ? text.substring(0, gap) : text;
        String tail = gap >= 0 ? text.substring(gap + 2) : "";
        int[] headGroups = groups(head);
        int[] tailGroups = groups(tail);
        if (headGroups == null || tailGroups == null) return null;
        int given = headGroups.length + tailGroups.length;
        if (gap >= 0 ? given > 7 : given != 8) return null;
        int[] result = new int[8];
        System.arraycopy(headGroups, 0, result, 0, headGroups.length);
        System.arraycopy(tailGroups, 0, result, 8 - tailGroups.length, tailGroups.length);
        return result;
    }

    /**
     * Colon-separated hex groups; the last one may be a dotted IPv4 address, counted as two groups.
     */
    private static int[] groups(String text) {
        if (text.isEmpty()) return new int[0];
        String[] parts = text.split(":", -1);
        int[] result = new int[parts.length + 1];
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            if (i == parts.length - 1 && parts[i].indexOf('.') >= 0) {
                int[] v4 = parseV4(parts[i]);
                if (v4 == null) return null;
                result[count++] = v4[0] << 8 | v4[1];
                result[count++] = v4[2] << 8 | v4[3];
            } else if (parts[i].matches("[0-9a-fA-F]{1,4}")) {
                result[count++] = Integer.parseInt(parts[i], 16);
            } else {
                return null;
            }
        }
        return Arrays.copyOf(result, count);
    }
}

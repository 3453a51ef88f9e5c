package it.bad0320.badbans.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Recognises IPv4 and IPv6 literals and brings them to one spelling, so that "010.0.0.1" and
 * "10.0.0.1", "::FFFF:10.0.0.1" and "10.0.0.1", or "0:0:0:0:0:0:0:1" and "::1" compare equal.
 * Literals are parsed here by hand, so a host name is never looked up.
 */
public final class IpAddresses {
    private IpAddresses() {
    }

    public static boolean isIpAddress(String value) {
        return parse(value) != null;
    }

    /**
     * An IP literal becomes IPv4 without leading zeros (also for IPv4-mapped IPv6), or IPv6 in
     * lowercase with the longest run of two or more zero groups, the first on a tie, shortened to
     * "::". Other text is only trimmed and lowercased; null gives an empty string.
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        int[] groups = parse(value);
        if (groups == null) {
            return value.trim().toLowerCase(Locale.ROOT);
        }
        boolean mapped = groups.length == 8 && groups[5] == 0xffff;
        for (int i = 0; mapped && i < 5; i++) {
            mapped = groups[i] == 0;
        }
        if (mapped) {
            groups = new int[] {groups[6] >> 8, groups[6] & 0xff, groups[7] >> 8, groups[7] & 0xff};
        }
        if (groups.length == 4) {
            return groups[0] + "." + groups[1] + "." + groups[2] + "." + groups[3];
        }
        int zeroStart = -1;
        int zeroLength = 1;
        for (int start = 0; start < 8; start++) {
            int length = 0;
            while (start + length < 8 && groups[start + length] == 0) {
                length++;
            }
            if (length > zeroLength) {
                zeroStart = start;
                zeroLength = length;
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == zeroStart) {
                builder.append("::");
                i += zeroLength - 1;
            } else {
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ':') {
                    builder.append(':');
                }
                builder.append(Integer.toHexString(groups[i]));
            }
        }
        return builder.toString();
    }

    /**
     * Four octets for IPv4, eight 16-bit groups for IPv6 (optionally in brackets), or null.
     */
    private static int[] parse(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() > 2 && text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        if (text.isEmpty()) {
            return null;
        }
        return text.indexOf(':') < 0 ? parseIpv4(text) : parseIpv6(text);
    }

    private static int[] parseIpv4(String text) {
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            octets[i] = Integer.parseInt(parts[i]);
        }
        return octets;
    }

    private static int[] parseIpv6(String text) {
        int gap = text.indexOf("::");
        if (gap >= 0 && text.indexOf("::", gap + 1) >= 0) {
            return null;
        }
        List<Integer> head = hexGroups(gap < 0 ? text : text.substring(0, gap), gap < 0);
        List<Integer> tail = gap < 0 ? List.of() : hexGroups(text.substring(gap + 2), true);
        if (head == null || tail == null) {
            return null;
        }
        int given = head.size() + tail.size();
        if (gap < 0 ? given != 8 : given > 7) {
            return null;
        }
        int[] groups = new int[8];
        for (int i = 0; i < head.size(); i++) {
            groups[i] = head.get(i);
        }
        for (int i = 0; i < tail.size(); i++) {
            groups[8 - tail.size() + i] = tail.get(i);
        }
        return groups;
    }

    /**
     * Colon-separated groups of one to four hex digits. Where the text ends the address, its last
     * part may be dotted IPv4, counted as two groups.
     */
    private static List<Integer> hexGroups(String text, boolean endsAddress) {
        List<Integer> groups = new ArrayList<>();
        if (text.isEmpty()) {
            return groups;
        }
        String[] parts = text.split(":", -1);
        for (int i = 0; i < parts.length; i++) {
            if (endsAddress && i == parts.length - 1 && parts[i].indexOf('.') >= 0) {
                int[] ipv4 = parseIpv4(parts[i]);
                if (ipv4 == null) {
                    return null;
                }
                groups.add(ipv4[0] << 8 | ipv4[1]);
                groups.add(ipv4[2] << 8 | ipv4[3]);
            } else if (parts[i].matches("[0-9a-fA-F]{1,4}")) {
                groups.add(Integer.parseInt(parts[i], 16));
            } else {
                return null;
            }
        }
        return groups;
    }
}

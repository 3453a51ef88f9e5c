/*
 * Turns a staff member's target (an online player's exact name, a name known to the store, or an
 * IP string) into punishment records and queries against a LegacyStore. resolvePlayer is the
 * shared first step: it prefers the live Bukkit player and otherwise falls back to the store's
 * name, UUID and latest-IP lookups. Many of the create, remove and query methods throw
 * IllegalArgumentException when it returns null. New records get an id from uniqueId, which checks
 * the store for collisions, and an expiry computed with overflow clamping.
 */
package it.bad0320.badbans;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PunishmentManager {
    private final BadBansPlugin plugin;
    private final LegacyStore store;
    private final Random random = new Random();

    public PunishmentManager(BadBansPlugin plugin, LegacyStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /**
     * Returns null only when the name is neither online nor known to the store. For an offline
     * player the name falls back to raw when the store has no latest name, and the IP may be null.
     */
    public ResolvedPlayer resolvePlayer(String raw) {
        Player online = Bukkit.getPlayerExact(raw);
        if (online != null) {
            // getAddress can be null even for an online player, so a null IP is passed through
            // normalizeIp.
            String ip = online.getAddress() == null ? null : online.getAddress().getAddress().getHostAddress();
            return new ResolvedPlayer(online.getUniqueId(), online.getName(), Util.normalizeIp(ip));
        }

        UUID uuid = store.uuidByName(raw);
        if (uuid == null) return null;
        String name = store.latestNameByUuid(uuid);
        // The IP is looked up by the raw name, not by the resolved UUID.
        String ip = store.latestIpByName(raw);
        return new ResolvedPlayer(uuid, name == null ? raw : name, Util.normalizeIp(ip));
    }

    public Punishment createAccount(PunishmentType type, String targetName, long duration, String reason, Staff staff) {
        ResolvedPlayer target = resolvePlayer(targetName);
        if (target == null) throw new IllegalArgumentException("Unknown player: " + targetName);

        long now = System.currentTimeMillis();
        // A duration of zero or less means permanent and is stored as expire 0. Otherwise now
        // 1,000 plus duration 60,000 gives expire 61,000.
        long expire = duration <= 0 ? 0L : safeAdd(now, duration);
        Punishment p = new Punishment(uniqueId(target.name(), type), type,
                target.uuid(), target.name(), target.ip(), reason, staff.uuid(), staff.name(),
                now, expire, true, 0L, null, null);
        store.addPunishment(p);
        return p;
    }

    /**
     * An IP target keeps the raw text as its label. A player target uses the resolved name and
     * last known IP. Either way the record is written with a null UUID.
     */
    public Punishment createIp(PunishmentType type, String targetRaw, long duration, String reason, Staff staff) {
        String ip;
        String label;
        if (Util.isIp(targetRaw)) {
            ip = Util.normalizeIp(targetRaw);
            label = targetRaw;
        } else {
            ResolvedPlayer player = resolvePlayer(targetRaw);
            if (player == null || player.ip() == null || player.ip().isEmpty()) throw new IllegalArgumentException("Unknown IP for: " + targetRaw);
            ip = Util.normalizeIp(player.ip());
            label = player.name();
        }

        long now = System.currentTimeMillis();
        long expire = duration <= 0 ? 0L : safeAdd(now, duration);
        Punishment p = new Punishment(uniqueId(label, type), type,
                null, label, ip, reason, staff.uuid(), staff.name(),
                now, expire, true, 0L, null, null);
        store.addPunishment(p);
        return p;
    }

    public int removeAccount(PunishmentType type, String targetRaw, Staff staff) {
        ResolvedPlayer target = resolvePlayer(targetRaw);
        if (target == null) throw new IllegalArgumentException("Unknown player: " + targetRaw);
        // Returns whatever count the store reports for the removed records.
        return store.removeAccount(target.uuid(), type, System.currentTimeMillis(), staff.name());
    }

    public int removeIp(PunishmentType type, String targetRaw, Staff staff) {
        // The LinkedHashSet collapses addresses that are equal after normalization and keeps them
        // in insertion order.
        Set<String> ips = new LinkedHashSet<>();
        if (Util.isIp(targetRaw)) {
            ips.add(Util.normalizeIp(targetRaw));
        } else {
            // For a name, every address that could carry the punishment is gathered: the live
            // connection, the resolved latest IP, each IP recorded for the UUID, the store's known
            // IPs for the name and type, and IPs on active records of the same type among the last
            // 500 history entries for that name.
            Player online = Bukkit.getPlayerExact(targetRaw);
            if (online != null && online.getAddress() != null) ips.add(Util.normalizeIp(online.getAddress().getAddress().getHostAddress()));
            ResolvedPlayer target = resolvePlayer(targetRaw);
            if (target != null) {
                if (target.ip() != null && !target.ip().isEmpty()) ips.add(Util.normalizeIp(target.ip()));
                for (IpRecord r : store.ipsByUuid(target.uuid())) ips.add(Util.normalizeIp(r.ip()));
            }

            // These store results are added as returned, without normalizeIp, unlike the other
            // sources.
            ips.addAll(store.allKnownIpsForName(targetRaw, type));

            for (Punishment p : store.historyName(targetRaw, 500)) {
                if (p.type() == type && p.active() && p.targetIp() != null) ips.add(Util.normalizeIp(p.targetIp()));
            }
        }
        // Empty strings are discarded so that a set holding only blanks still reaches the
        // unknown-IP error.
        ips.remove("");
        if (ips.isEmpty()) throw new IllegalArgumentException("Unknown IP for: " + targetRaw);
        return store.removeIps(ips, type, System.currentTimeMillis(), staff.name());
    }

    public int removeWarning(String targetRaw, String idOrAll, Staff staff) {
        ResolvedPlayer target = resolvePlayer(targetRaw);
        if (target == null) throw new IllegalArgumentException("Unknown player: " + targetRaw);
        return store.removeWarning(target.uuid(), idOrAll, System.currentTimeMillis(), staff.name());
    }

    /**
     * An account BAN takes precedence, and the IP_BAN is consulted only when the UUID has none
     * active at now. Returns null when neither is active.
     */
    public Punishment loginBan(UUID uuid, String ip) {
        long now = System.currentTimeMillis();
        Punishment p = store.activeAccount(uuid, PunishmentType.BAN, now);
        if (p != null) return p;
        return store.activeIp(ip, PunishmentType.IP_BAN, now);
    }

    /**
     * Same order as loginBan: an account MUTE first, then IP_MUTE on the address, and null if
     * neither is active.
     */
    public Punishment mute(UUID uuid, String ip) {
        long now = System.currentTimeMillis();
        Punishment p = store.activeAccount(uuid, PunishmentType.MUTE, now);
        if (p != null) return p;
        return store.activeIp(ip, PunishmentType.IP_MUTE, now);
    }

    /**
     * Returns null when auto-ban is disabled, the target is unknown, active warnings are below the
     * limit, or a BAN is already active. Otherwise it issues a BAN through createAccount. A
     * configured limit of 0 is raised to 1 by Math.max, so a single active warning then triggers.
     */
    public Punishment maybeAutoBanAfterWarn(String targetRaw, Staff staff) {
        if (!plugin.getConfig().getBoolean("warnings.auto-ban.enabled", true)) return null;
        ResolvedPlayer target = resolvePlayer(targetRaw);
        if (target == null) return null;
        long now = System.currentTimeMillis();
        int limit = Math.max(1, plugin.getConfig().getInt("warnings.auto-ban.active-warnings", 3));
        int active = store.activeWarnings(target.uuid(), now);
        if (active < limit) return null;
        if (store.activeAccount(target.uuid(), PunishmentType.BAN, now) != null) return null;
        long duration = Util.durationMillis(plugin.getConfig().getString("warnings.auto-ban.duration", "1d"));
        // A negative parse result falls back to one day, 86,400,000 ms. Zero passes through and
        // makes the ban permanent in createAccount.
        if (duration < 0) duration = 86_400_000L;
        String reason = plugin.getConfig().getString("warnings.auto-ban.reason", "Too many warnings reached");
        return createAccount(PunishmentType.BAN, target.name(), duration, reason, staff);
    }

    /**
     * UUID history is used only when it is non-empty. Otherwise the raw name is searched, which
     * also covers names the store cannot resolve.
     */
    public List<Punishment> history(String targetRaw, int limit) {
        ResolvedPlayer target = resolvePlayer(targetRaw);
        if (target != null) {
            List<Punishment> uuidHistory = store.historyUuid(target.uuid(), limit);
            if (!uuidHistory.isEmpty()) return uuidHistory;
        }
        return store.historyName(targetRaw, limit);
    }

    public List<Punishment> active(String targetRaw) {
        ResolvedPlayer target = resolvePlayer(targetRaw);
        if (target == null) throw new IllegalArgumentException("Unknown player: " + targetRaw);
        return store.activeFor(target.uuid(), target.ip(), System.currentTimeMillis());
    }

    public List<IpRecord> ipHistory(String targetRaw) {
        // IP input goes to accountsByIp as typed, without normalizeIp, unlike dupeIp.
        if (Util.isIp(targetRaw)) return store.accountsByIp(targetRaw);
        ResolvedPlayer target = resolvePlayer(targetRaw);
        if (target == null) throw new IllegalArgumentException("Unknown player: " + targetRaw);
        return store.ipsByUuid(target.uuid());
    }

    public List<IpRecord> dupeIp(String targetRaw) {
        String ip;
        if (Util.isIp(targetRaw)) ip = Util.normalizeIp(targetRaw);
        else {
            ResolvedPlayer target = resolvePlayer(targetRaw);
            if (target == null || target.ip() == null || target.ip().isEmpty()) throw new IllegalArgumentException("Unknown IP for: " + targetRaw);
            // This IP was already normalized inside resolvePlayer.
            ip = target.ip();
        }
        return store.accountsByIp(ip);
    }

    public void recordLogin(UUID uuid, String name, String ip) {
        store.recordLogin(uuid, name, ip, System.currentTimeMillis());
    }

    public int rollback(String staffName, long since, Staff staff) {
        return store.rollback(staffName, since, System.currentTimeMillis(), staff.name());
    }

    public int wipeBadBans(String targetRaw) {
        ResolvedPlayer target = resolvePlayer(targetRaw);
        if (target == null) throw new IllegalArgumentException("Unknown player: " + targetRaw);
        return store.wipeBadBans(target.uuid(), target.name());
    }

    /**
     * A kick is written as a finished record: expiry equals creation time, the active flag is
     * false, and the remaining fields are filled with now, "SYSTEM" and "Kick event".
     */
    public Punishment recordKick(Player player, String reason, Staff staff) {
        long now = System.currentTimeMillis();
        String ip = player.getAddress() == null ? null : Util.normalizeIp(player.getAddress().getAddress().getHostAddress());
        Punishment p = new Punishment(uniqueId(player.getName(), PunishmentType.KICK), PunishmentType.KICK,
                player.getUniqueId(), player.getName(), ip, reason, staff.uuid(), staff.name(),
                now, now, false, now, "SYSTEM", "Kick event");
        store.addPunishment(p);
        return p;
    }

    /**
     * Non-alphanumerics are stripped and the result upper-cased, so "ab_c" becomes "ABC", padded
     * to the prefix "ABCX", giving ids like "#ABCX0042". IP types use fixed prefixes. It makes up
     * to 10,000 random four-digit tries against idExists, then falls back to a base-36 timestamp
     * suffix.
     */
    private String uniqueId(String playerName, PunishmentType type) {
        String clean = playerName == null ? "USER" : playerName.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (clean.isEmpty()) clean = "USER";
        String prefix;
        if (type == PunishmentType.IP_BAN) prefix = "IPBN";
        else if (type == PunishmentType.IP_MUTE) prefix = "IPMT";
        else {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < clean.length() && letters.length() < 4; i++) {
                char c = clean.charAt(i);
                if (Character.isLetterOrDigit(c)) letters.append(c);
            }
            while (letters.length() < 4) letters.append('X');
            prefix = letters.toString();
        }
        for (int i = 0; i < 10000; i++) {
            String id = "#" + prefix + String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            if (!store.idExists(id)) return id;
        }
        return "#" + prefix + Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT);
    }

    /**
     * Clamps to Long.MAX_VALUE instead of wrapping negative. For example, duration Long.MAX_VALUE
     * with any positive now yields Long.MAX_VALUE.
     */
    private static long safeAdd(long now, long duration) {
        if (duration > 0 && now > Long.MAX_VALUE - duration) return Long.MAX_VALUE;
        return now + duration;
    }

    /**
     * Result of resolvePlayer. ip has already passed through normalizeIp and may be null, and for
     * offline players name is the store's latest name or the raw input.
     */
    public static final class ResolvedPlayer {
        private final UUID uuid;
        private final String name;
        private final String ip;

        public ResolvedPlayer(UUID uuid, String name, String ip) {
            this.uuid = uuid;
            this.name = name;
            this.ip = ip;
        }

        public UUID uuid() { return uuid; }
        public String name() { return name; }
        public String ip() { return ip; }
    }

    /**
     * The acting staff member. New records take both uuid and name, while removals and rollback
     * pass only the name to the store.
     */
    public static final class Staff {
        private final UUID uuid;
        private final String name;

        public Staff(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public UUID uuid() { return uuid; }
        public String name() { return name; }
    }
}

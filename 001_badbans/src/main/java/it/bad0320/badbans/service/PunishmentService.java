/*
 * Issues, lifts and looks up player punishments (bans, mutes, warnings, kicks, IP variants)
 * through a StorageProvider, and runs almost every storage call on its own fixed-size thread pool.
 * Public operations return CompletableFutures, which fail with an IllegalArgumentException tagged
 * "unknown-player:" or "unknown-ip:" plus the typed text when a target cannot be resolved. Storage
 * is the record of truth, and MuteCache mirrors the active mutes of accounts and IPs: every
 * create, remove, login and rollback path updates the cache after writing to storage. When a
 * RedisSyncService has been attached, each change is published after the storage write.
 * findActiveLoginBan and refreshMuteCache run on the caller's thread instead.
 */
package it.bad0320.badbans.service;

import it.bad0320.badbans.config.BadBansSettings;
import it.bad0320.badbans.model.DupeIpEntry;
import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.PlayerIdentity;
import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.model.StaffActor;
import it.bad0320.badbans.model.TargetInput;
import it.bad0320.badbans.redis.RedisSyncService;
import it.bad0320.badbans.storage.StorageProvider;
import it.bad0320.badbans.util.DurationParser;
import it.bad0320.badbans.util.IpUtil;
import it.bad0320.badbans.util.PunishmentIdFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PunishmentService implements AutoCloseable {
    private final JavaPlugin plugin;
    private final BadBansSettings settings;
    private final StorageProvider storage;
    /**
     * Every asynchronous operation runs here, so the pool size from the settings also caps how
     * many storage calls run at once.
     */
    private final ExecutorService executor;
    private final MojangUuidResolver mojangUuidResolver = new MojangUuidResolver();
    private final MuteCache muteCache = new MuteCache();
    /**
     * Stays null until attachRedis is called; every publishing path checks for null, so the
     * service also works without Redis.
     */
    private RedisSyncService redisSyncService;

    public PunishmentService(JavaPlugin plugin, BadBansSettings settings, StorageProvider storage) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        // A fixed pool keeps a constant number of threads until close shuts it down.
        this.executor = Executors.newFixedThreadPool(settings.storage().databaseThreadPool());
    }

    public void attachRedis(RedisSyncService redisSyncService) {
        this.redisSyncService = redisSyncService;
    }

    public MuteCache muteCache() {
        return muteCache;
    }

    public StorageProvider storage() {
        return storage;
    }

    /**
     * The expiry is derived from now and the duration by DurationParser. The punishment starts
     * active, with its last three fields left as 0L and nulls, where recordKick fills them with a
     * time, "SYSTEM" and a note.
     */
    public CompletableFuture<OperationResult> createAccountPunishment(PunishmentType type, TargetInput target,
                                                                      Duration duration, String reason,
                                                                      StaffActor staff) {
        return CompletableFuture.supplyAsync(() -> {
            ResolvedTarget resolved = resolveAccount(target)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + target.raw()));
            long now = System.currentTimeMillis();
            long expires = DurationParser.toExpiryMillis(duration, now);
            Punishment punishment = new Punishment(
                    uniquePunishmentId(resolved.name(), type),
                    type,
                    resolved.uuid(),
                    resolved.name(),
                    resolved.ip(),
                    reason,
                    staff.uuid(),
                    staff.name(),
                    settings.serverId(),
                    now,
                    expires,
                    true,
                    0L,
                    null,
                    null
            );
            storage.createPunishment(punishment);
            // Only mutes go into the cache; bans are read from storage at login by
            // findActiveLoginBan.
            if (type == PunishmentType.MUTE) {
                muteCache.put(punishment);
            }
            if (redisSyncService != null) {
                redisSyncService.publishPunishmentUpdate("create", punishment);
            }
            // Warnings get their own message key so the caller can word them apart from other
            // punishments.
            return OperationResult.success(type == PunishmentType.WARN ? "warn-created" : "punishment-created",
                    resolved.name(), type.displayName(), punishment.shortId());
        }, executor);
    }

    /**
     * The punishment carries no UUID; its name is the known name when given, otherwise the typed
     * text itself.
     */
    public CompletableFuture<OperationResult> createIpPunishment(PunishmentType type, TargetInput target,
                                                                 Duration duration, String reason,
                                                                 StaffActor staff) {
        return CompletableFuture.supplyAsync(() -> {
            String ip = resolveIp(target)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-ip:" + target.raw()));
            long now = System.currentTimeMillis();
            long expires = DurationParser.toExpiryMillis(duration, now);
            String targetName = target.knownName() == null ? target.raw() : target.knownName();
            Punishment punishment = new Punishment(
                    uniquePunishmentId(targetName, type),
                    type,
                    null,
                    targetName,
                    ip,
                    reason,
                    staff.uuid(),
                    staff.name(),
                    settings.serverId(),
                    now,
                    expires,
                    true,
                    0L,
                    null,
                    null
            );
            storage.createPunishment(punishment);
            // IP_MUTE is cached by address, so every account on that IP is treated as muted.
            if (type == PunishmentType.IP_MUTE) {
                muteCache.put(punishment);
            }
            if (redisSyncService != null) {
                redisSyncService.publishPunishmentUpdate("create", punishment);
            }
            return OperationResult.success("punishment-created", ip, type.displayName(), punishment.shortId());
        }, executor);
    }

    /**
     * The cache entry for the account is dropped and an update is published even when storage
     * removed nothing; only the result reports that no punishment was found.
     */
    public CompletableFuture<OperationResult> removeAccountPunishment(PunishmentType type, TargetInput target,
                                                                      StaffActor staff) {
        return CompletableFuture.supplyAsync(() -> {
            ResolvedTarget resolved = resolveAccount(target)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + target.raw()));
            long now = System.currentTimeMillis();
            int count = storage.removeActiveAccountPunishment(resolved.uuid(), type, now, staff.name(), "Removed by " + staff.name());
            if (type == PunishmentType.MUTE) {
                muteCache.removeAccount(resolved.uuid());
            }
            if (redisSyncService != null) {
                redisSyncService.publishGenericUpdate("remove");
            }
            return count > 0
                    ? OperationResult.count("punishment-removed", resolved.name(), type.displayName(), count)
                    : OperationResult.failure("punishment-not-found", resolved.name(), type.displayName());
        }, executor);
    }

    /**
     * Lifts an IP punishment from every address linked to the target, so typing a player name also
     * clears bans placed on that player's older addresses.
     */
    public CompletableFuture<OperationResult> removeIpPunishment(PunishmentType type, TargetInput target,
                                                                 StaffActor staff) {
        return CompletableFuture.supplyAsync(() -> {
            // A LinkedHashSet drops addresses found by several sources and keeps the order they
            // were found in.
            Set<String> candidateIps = new LinkedHashSet<>();
            String raw = target.raw();

            if (target.knownIp() != null && !target.knownIp().isBlank()) {
                candidateIps.add(IpUtil.normalize(target.knownIp()));
            }

            // Typed text that is already an address is used alone; the name-based lookups below
            // run only for names.
            if (IpUtil.isIp(raw)) {
                candidateIps.add(IpUtil.normalize(raw));
            } else {
                storage.findLatestIpByName(raw)
                        .map(IpUtil::normalize)
                        .ifPresent(candidateIps::add);

                Optional<ResolvedTarget> resolved = resolveAccount(target);
                if (resolved.isPresent()) {
                    ResolvedTarget account = resolved.get();
                    if (account.ip() != null && !account.ip().isBlank()) {
                        candidateIps.add(IpUtil.normalize(account.ip()));
                    }
                    // Scans at most 250 history entries and 250 name-history punishments, so
                    // addresses older than that are not tried.
                    for (IpHistoryEntry entry : storage.ipHistoryByUuid(account.uuid(), 250)) {
                        if (entry.ip() != null && !entry.ip().isBlank()) {
                            candidateIps.add(IpUtil.normalize(entry.ip()));
                        }
                    }
                }

                for (Punishment punishment : storage.historyForName(raw, 250)) {
                    // Only punishments of the requested type that are still active add their
                    // address, so unrelated IP history from past punishments is not touched.
                    if (punishment.type() == type && punishment.active() && punishment.targetIp() != null && !punishment.targetIp().isBlank()) {
                        candidateIps.add(IpUtil.normalize(punishment.targetIp()));
                    }
                }
            }

            // Drops blank entries so that only real addresses can meet the empty check below.
            candidateIps.removeIf(String::isBlank);
            if (candidateIps.isEmpty()) {
                throw new IllegalArgumentException("unknown-ip:" + raw);
            }

            long now = System.currentTimeMillis();
            int count = 0;
            // Counts add up over addresses: a name with three known addresses, one of them banned,
            // yields a count of 1 and a success result.
            for (String ip : candidateIps) {
                count += storage.removeActiveIpPunishment(ip, type, now, staff.name(), "Removed by " + staff.name());
                if (type == PunishmentType.IP_MUTE) {
                    muteCache.removeIp(ip);
                }
            }
            // Unlike removeAccountPunishment, nothing is published when no address had an active
            // punishment.
            if (count > 0 && redisSyncService != null) {
                redisSyncService.publishGenericUpdate("remove");
            }

            // A typed address is shown normalized, while a typed name is shown as typed.
            String displayTarget = IpUtil.isIp(raw) ? IpUtil.normalize(raw) : raw;
            return count > 0
                    ? OperationResult.count("punishment-removed", displayTarget, type.displayName(), count)
                    : OperationResult.failure("punishment-not-found", displayTarget, type.displayName());
        }, executor);
    }

    public CompletableFuture<OperationResult> removeWarning(TargetInput target, String idPrefixOrAll, StaffActor staff) {
        return CompletableFuture.supplyAsync(() -> {
            ResolvedTarget resolved = resolveAccount(target)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + target.raw()));
            long now = System.currentTimeMillis();
            // A null prefix is passed on as "all", so storage handles both cases through one call.
            int count = storage.removeWarning(resolved.uuid(), idPrefixOrAll == null ? "all" : idPrefixOrAll, now, staff.name(), "Unwarn by " + staff.name());
            if (redisSyncService != null) {
                redisSyncService.publishGenericUpdate("unwarn");
            }
            return count > 0
                    ? OperationResult.count("unwarned", resolved.name(), PunishmentType.WARN.displayName(), count)
                    : OperationResult.failure("punishment-not-found", resolved.name(), PunishmentType.WARN.displayName());
        }, executor);
    }

    public CompletableFuture<OperationResult> rollback(String staffName, long sinceMillis, StaffActor actor) {
        return CompletableFuture.supplyAsync(() -> {
            long now = System.currentTimeMillis();
            // Lifts what staffName issued since sinceMillis; the count is whatever storage reports
            // as affected.
            int count = storage.rollbackStaff(staffName, sinceMillis, now, actor.name(), "Rollback by " + actor.name());
            // A rollback can lift mutes for any player, so the whole cache is rebuilt for online
            // players.
            reloadMuteCacheForOnlinePlayers();
            if (redisSyncService != null) {
                redisSyncService.publishGenericUpdate("rollback");
            }
            // The result always reports success, including a count of zero.
            return OperationResult.count("rollback-complete", staffName, "rollback", count);
        }, executor);
    }

    public CompletableFuture<List<Punishment>> check(TargetInput target) {
        return CompletableFuture.supplyAsync(() -> {
            ResolvedTarget resolved = resolveAccount(target)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + target.raw()));
            // The resolved IP may be null, for example when the account came from the Mojang
            // lookup, and is passed on as it is.
            return storage.findActivePunishments(resolved.uuid(), resolved.ip(), System.currentTimeMillis());
        }, executor);
    }

    /**
     * Looks up by UUID first and falls back to the stored name history when the account cannot be
     * resolved or has no entries.
     */
    public CompletableFuture<List<Punishment>> history(TargetInput target, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            Optional<ResolvedTarget> resolved = resolveAccount(target);
            if (resolved.isPresent()) {
                List<Punishment> byUuid = storage.historyForUuid(resolved.get().uuid(), limit);
                if (!byUuid.isEmpty()) {
                    return byUuid;
                }
            }
            return storage.historyForName(target.raw(), limit);
        }, executor);
    }

    public CompletableFuture<List<Punishment>> historyByIp(String ip, int limit) {
        return CompletableFuture.supplyAsync(() -> storage.historyForIp(ip, limit), executor);
    }

    public CompletableFuture<List<IpHistoryEntry>> ipHistory(TargetInput target, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // A typed address is passed to storage as typed, unlike dupeIp, which normalizes it
            // first.
            if (IpUtil.isIp(target.raw())) {
                return storage.ipHistory(target.raw(), limit);
            }
            Optional<ResolvedTarget> resolved = resolveAccount(target);
            if (resolved.isPresent()) {
                return storage.ipHistoryByUuid(resolved.get().uuid(), limit);
            }
            return List.of();
        }, executor);
    }

    /**
     * Lists every account seen on the target's address together with that account's active
     * punishments, at the cost of one storage query per history entry.
     */
    public CompletableFuture<List<DupeIpEntry>> dupeIp(TargetInput target, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            String ip;
            if (IpUtil.isIp(target.raw())) {
                ip = IpUtil.normalize(target.raw());
            } else {
                ResolvedTarget resolved = resolveAccount(target)
                        .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + target.raw()));
                ip = resolved.ip();
            }
            // An account resolved without a known address gives an empty list, not an error.
            if (ip == null || ip.isBlank()) {
                return List.of();
            }
            long now = System.currentTimeMillis();
            List<DupeIpEntry> results = new ArrayList<>();
            for (IpHistoryEntry entry : storage.ipHistory(ip, limit)) {
                results.add(new DupeIpEntry(entry, storage.findActivePunishments(entry.uuid(), entry.ip(), now)));
            }
            return results;
        }, executor);
    }

    public CompletableFuture<Integer> wipeBadBansData(UUID uuid, String name, String ip) {
        return CompletableFuture.supplyAsync(() -> {
            // Wipes by UUID and name; the IP only clears its cache entry and is not passed to
            // storage.
            int count = storage.wipePlayerData(uuid, name);
            if (uuid != null) {
                muteCache.removeAccount(uuid);
            }
            if (ip != null && !ip.isBlank()) {
                muteCache.removeIp(ip);
            }
            if (redisSyncService != null) {
                redisSyncService.publishGenericUpdate("wipe");
            }
            return count;
        }, executor);
    }

    /**
     * Runs synchronously on the caller's thread. An account ban is returned before any IP ban, so
     * the IP query is only made when the account has none.
     */
    public Optional<Punishment> findActiveLoginBan(UUID uuid, String ip) {
        long now = System.currentTimeMillis();
        Optional<Punishment> account = storage.findActiveAccountPunishment(uuid, PunishmentType.BAN, now);
        if (account.isPresent()) {
            return account;
        }
        return storage.findActiveIpPunishment(ip, PunishmentType.IP_BAN, now);
    }

    /**
     * Runs in the background and returns at once; refreshing after the write lets a mute issued
     * while the player was offline take effect when they join.
     */
    public void recordLogin(UUID uuid, String name, String ip) {
        CompletableFuture.runAsync(() -> {
            long now = System.currentTimeMillis();
            storage.recordLogin(uuid, name, ip, now);
            refreshMuteCache(uuid, ip);
        }, executor);
    }

    /**
     * Makes the cache match storage for one account and one IP: each is set when an active mute
     * exists and removed otherwise. It does blocking storage calls on the calling thread.
     */
    public void refreshMuteCache(UUID uuid, String ip) {
        long now = System.currentTimeMillis();
        storage.findActiveAccountPunishment(uuid, PunishmentType.MUTE, now)
                .ifPresentOrElse(muteCache::put, () -> muteCache.removeAccount(uuid));
        storage.findActiveIpPunishment(ip, PunishmentType.IP_MUTE, now)
                .ifPresentOrElse(muteCache::put, () -> muteCache.removeIp(ip));
    }

    public void reloadMuteCacheForOnlinePlayers() {
        // Reading online players and their addresses is done in a task on the server's main
        // thread, and the storage work is then handed back to the executor.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            List<PlayerSnapshot> snapshots = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                // A player without an address is kept with a null IP, so only the account side is
                // refreshed for them.
                String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
                snapshots.add(new PlayerSnapshot(player.getUniqueId(), ip));
            }
            CompletableFuture.runAsync(() -> {
                // The online players are refreshed in place and every other entry is dropped
                // after, so the rebuild ends as if it started empty, even when called outside a
                // rollback, and a mute still in force is never missing meanwhile.
                for (PlayerSnapshot snapshot : snapshots) {
                    refreshMuteCache(snapshot.uuid(), snapshot.ip());
                }
                muteCache.retain(snapshots.stream().map(PlayerSnapshot::uuid).toList(),
                        snapshots.stream().map(PlayerSnapshot::ip).toList());
            }, executor);
        });
    }

    /**
     * The kick is stored already inactive, with expiry and removal time both set to now, so it
     * appears in history but never counts as an active punishment.
     */
    public void recordKick(TargetInput target, String reason, StaffActor staff) {
        CompletableFuture.runAsync(() -> {
            long now = System.currentTimeMillis();
            Punishment punishment = new Punishment(
                    uniquePunishmentId(target.knownName() == null ? target.raw() : target.knownName(), PunishmentType.KICK),
                    PunishmentType.KICK,
                    target.knownUuid(),
                    target.knownName() == null ? target.raw() : target.knownName(),
                    target.knownIp(),
                    reason,
                    staff.uuid(),
                    staff.name(),
                    settings.serverId(),
                    now,
                    now,
                    false,
                    now,
                    "SYSTEM",
                    "Kick event"
            );
            storage.createPunishment(punishment);
            if (redisSyncService != null) {
                redisSyncService.publishPunishmentUpdate("kick", punishment);
            }
        }, executor);
    }

    /**
     * Tries three sources in order: a UUID already known with the input, the newest stored
     * identity for the typed name, then a Mojang lookup when the settings allow it. It runs on the
     * calling thread and can block on storage or the network.
     */
    public Optional<ResolvedTarget> resolveAccount(TargetInput target) {
        if (target.knownUuid() != null) {
            String name = target.knownName() == null ? target.raw() : target.knownName();
            return Optional.of(new ResolvedTarget(target.knownUuid(), name, target.knownIp()));
        }
        Optional<PlayerIdentity> latest = storage.findLatestIdentityByName(target.raw());
        if (latest.isPresent()) {
            PlayerIdentity identity = latest.get();
            return Optional.of(new ResolvedTarget(identity.uuid(), identity.name(), identity.lastIp()));
        }
        if (settings.punishments().allowMojangUuidLookup()) {
            Optional<MojangUuidResolver.ResolvedProfile> profile = mojangUuidResolver.resolve(target.raw());
            if (profile.isPresent()) {
                // A Mojang profile has no address, so IP-based checks for such a target find
                // nothing.
                return Optional.of(new ResolvedTarget(profile.get().uuid(), profile.get().name(), null));
            }
        }
        return Optional.empty();
    }

    /**
     * A known IP wins over a typed address, which wins over the last address stored for the typed
     * name.
     */
    public Optional<String> resolveIp(TargetInput target) {
        if (target.knownIp() != null && !target.knownIp().isBlank()) {
            return Optional.of(IpUtil.normalize(target.knownIp()));
        }
        if (IpUtil.isIp(target.raw())) {
            return Optional.of(IpUtil.normalize(target.raw()));
        }
        return storage.findLatestIpByName(target.raw()).map(IpUtil::normalize);
    }

    public CompletableFuture<Optional<Punishment>> checkAutoBanAfterWarn(TargetInput target, StaffActor staff) {
        // When the feature is off, the method returns an already completed empty future without
        // using the executor.
        if (!settings.warnings().autoBan().enabled()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return CompletableFuture.supplyAsync(() -> {
            Optional<ResolvedTarget> resolved = resolveAccount(target);
            if (resolved.isEmpty()) {
                return Optional.empty();
            }
            // Checks run one at a time, so warnings processed together create one automatic ban.
            synchronized (this) {
                long now = System.currentTimeMillis();
                List<Punishment> warnings = storage.activeWarnings(resolved.get().uuid(), now);
                // With a threshold of 3, two active warnings return empty, and a third creates the
                // ban.
                if (warnings.size() < settings.warnings().autoBan().activeWarningsThreshold()) {
                    return Optional.empty();
                }
                // A player who is already banned gets no second automatic ban.
                if (storage.findActiveAccountPunishment(resolved.get().uuid(), PunishmentType.BAN, now).isPresent()) {
                    return Optional.empty();
                }
                // A configured duration that cannot be parsed falls back to one day.
                Duration duration = DurationParser.parse(settings.warnings().autoBan().duration()).orElse(Duration.ofDays(1));
                long expires = DurationParser.toExpiryMillis(duration, now);
                Punishment punishment = new Punishment(
                        uniquePunishmentId(resolved.get().name(), PunishmentType.BAN),
                        PunishmentType.BAN,
                        resolved.get().uuid(),
                        resolved.get().name(),
                        resolved.get().ip(),
                        settings.warnings().autoBan().reason(),
                        staff.uuid(),
                        staff.name(),
                        settings.serverId(),
                        now,
                        expires,
                        true,
                        0L,
                        null,
                        null
                );
                storage.createPunishment(punishment);
                if (redisSyncService != null) {
                    redisSyncService.publishPunishmentUpdate("auto-ban", punishment);
                }
                return Optional.of(punishment);
            }
        }, executor);
    }

    /**
     * Checks up to 25 generated IDs against storage; if all are taken, a 26th is returned without
     * a check.
     */
    private String uniquePunishmentId(String targetName, PunishmentType type) {
        for (int attempt = 0; attempt < 25; attempt++) {
            String id = PunishmentIdFactory.create(targetName, type);
            if (!storage.punishmentIdExists(id)) {
                return id;
            }
        }
        return PunishmentIdFactory.create(targetName, type);
    }

    @Override
    public void close() {
        // Lets running and queued tasks finish, so issued punishments and logins are stored
        // before storage closes; only tasks still running after 30 seconds are interrupted.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so that code further up the call stack can still see the
            // interruption.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The IP may be null, for example after a Mojang lookup or when the input carried no address.
     */
    public record ResolvedTarget(UUID uuid, String name, String ip) {
    }

    /**
     * Holds what the main-thread task read from the player, so the executor never calls the Bukkit
     * player API.
     */
    private record PlayerSnapshot(UUID uuid, String ip) {
    }
}

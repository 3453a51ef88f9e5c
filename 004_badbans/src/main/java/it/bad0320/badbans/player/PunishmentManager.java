/*
 * Records, lifts and looks up player punishments (bans, mutes, warnings, kicks and their IP
 * variants) for a Bukkit plugin. Most actions run on a private thread pool: they resolve the
 * target to a UUID, name and IP, write to or query PunishmentStorage, keep an in-memory mute cache
 * in step for MUTE and IP_MUTE, and publish the change through RedisSync when one has been set.
 * Players are resolved by a given UUID, then a stored name, then an optional Mojang profile
 * lookup; addresses are resolved by a given IP, then input that is itself an IP, then the last
 * stored IP for the name. Futures complete exceptionally with an IllegalArgumentException carrying
 * "unknown-player:" or "unknown-ip:" plus the raw input when resolution fails.
 */
package it.bad0320.badbans.player;

import it.bad0320.badbans.config.ServerConfig;
import it.bad0320.badbans.model.Actor;
import it.bad0320.badbans.model.DupeEntry;
import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.PlayerBan;
import it.bad0320.badbans.model.PlayerInfo;
import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.storage.PunishmentStorage;
import it.bad0320.badbans.sync.RedisSync;
import it.bad0320.badbans.util.DurationParser;
import it.bad0320.badbans.util.IpAddresses;
import it.bad0320.badbans.util.PunishmentIdGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PunishmentManager implements AutoCloseable {
    private final JavaPlugin plugin;
    private final ServerConfig settings;
    private final PunishmentStorage storage;
    /**
     * Sized from the storage settings; every future-returning method and the fire-and-forget join
     * and kick tasks run their storage work here, while findActiveBan and refreshMutes run on
     * whatever thread calls them.
     */
    private final ExecutorService executor;
    private final MojangProfileClient profileClient = new MojangProfileClient();
    /**
     * Filled by punish, punishIp and refreshMutes, and emptied by the removal methods,
     * wipePunishments and the retain step of reapplyMutesToOnlinePlayers.
     */
    private final ProfileCache muteCache = new ProfileCache();
    /**
     * Set after construction through setRedisSync and null until then, so every publish is guarded
     * by a null check and changes made before it is set are only stored locally.
     */
    private RedisSync redisSync;

    public PunishmentManager(JavaPlugin plugin, ServerConfig settings, PunishmentStorage storage) {
        this.plugin = plugin;
        this.settings = settings;
        this.storage = storage;
        // The pool is created here, so close must be called for its threads to stop.
        this.executor = Executors.newFixedThreadPool(settings.getStorage().getThreadPoolSize());
    }

    public void setRedisSync(RedisSync redisSync) {
        this.redisSync = redisSync;
    }

    public ProfileCache getMuteCache() {
        return this.muteCache;
    }

    public PunishmentStorage getStorage() {
        return this.storage;
    }

    public CompletableFuture<ActionResult> punish(
            PunishmentType type,
            PlayerBan targetPlayer,
            Duration duration,
            String reason,
            Actor sender
    ) {
        return CompletableFuture.supplyAsync(() -> {
            // Throwing inside supplyAsync does not reach the caller directly; the returned future
            // completes exceptionally with this exception wrapped in a CompletionException.
            PlayerIdentity identity = resolvePlayer(targetPlayer)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + targetPlayer.getInput()));
            long createdAt = System.currentTimeMillis();
            long expiresAt = DurationParser.expiryFrom(duration, createdAt);
            // A new record is active, with removal time 0 and no remover or removal reason; the id
            // is checked against storage before use.
            PunishmentRecord record = new PunishmentRecord(
                    this.generateUniqueId(identity.getName(), type),
                    type,
                    identity.getUuid(),
                    identity.getName(),
                    identity.getIp(),
                    reason,
                    sender.getUuid(),
                    sender.getName(),
                    this.settings.getServerId(),
                    createdAt,
                    expiresAt,
                    true,
                    0L,
                    null,
                    null
            );
            // The insert comes first, so if it throws, neither the mute cache nor other servers
            // see a punishment that was never stored.
            this.storage.addPunishment(record);
            if (type == PunishmentType.MUTE) {
                this.muteCache.put(record);
            }
            if (this.redisSync != null) {
                this.redisSync.publishChange("create", record);
            }
            // Warnings get their own message key; every other type, including bans and mutes,
            // shares "punishment-created".
            String key = type == PunishmentType.WARN ? "warn-created" : "punishment-created";
            return ActionResult.succeeded(key, identity.getName(), type.displayName(), record.getShortId());
        }, this.executor);
    }

    public CompletableFuture<ActionResult> punishIp(
            PunishmentType type,
            PlayerBan target,
            Duration duration,
            String reason,
            Actor sender
    ) {
        return CompletableFuture.supplyAsync(() -> {
            String ip = this.resolveAddress(target)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-ip:" + target.getInput()));
            long createdAt = System.currentTimeMillis();
            long expiresAt = DurationParser.expiryFrom(duration, createdAt);
            String playerName = target.getInput();
            if (target.getName() != null) {
                playerName = target.getName();
            }
            // IP punishments carry a null UUID and are matched only through the address.
            PunishmentRecord record = new PunishmentRecord(
                    this.generateUniqueId(playerName, type),
                    type,
                    null,
                    playerName,
                    ip,
                    reason,
                    sender.getUuid(),
                    sender.getName(),
                    this.settings.getServerId(),
                    createdAt,
                    expiresAt,
                    true,
                    0L,
                    null,
                    null
            );
            this.storage.addPunishment(record);
            if (type == PunishmentType.IP_MUTE) {
                this.muteCache.put(record);
            }
            if (this.redisSync != null) {
                this.redisSync.publishChange("create", record);
            }
            // The message argument here is the address, not the player name.
            return ActionResult.succeeded("punishment-created", ip, type.displayName(), record.getShortId());
        }, this.executor);
    }

    public CompletableFuture<ActionResult> removePunishment(PunishmentType type, PlayerBan targetPlayer, Actor sender) {
        return CompletableFuture.supplyAsync(() -> {
            PlayerIdentity identity = resolvePlayer(targetPlayer)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + targetPlayer.getInput()));
            long now = System.currentTimeMillis();
            // Returns how many active records of this type for the UUID were marked removed, with
            // the sender as remover.
            int deleted = this.storage.removePunishments(
                    identity.getUuid(),
                    type,
                    now,
                    sender.getName(),
                    "Removed by " + sender.getName()
            );
            if (type == PunishmentType.MUTE) {
                // The cache entry is dropped even when storage removed nothing, which is harmless
                // because no active mute exists then.
                this.muteCache.removeByUuid(identity.getUuid());
            }
            if (this.redisSync != null) {
                // The publish happens whether or not anything was removed; only the action name is
                // sent, not the records.
                this.redisSync.publishAction("remove");
            }
            return deleted > 0
                    ? ActionResult.succeededWithCount("punishment-removed", identity.getName(), type.displayName(), deleted)
                    : ActionResult.failed("punishment-not-found", identity.getName(), type.displayName());
        }, this.executor);
    }

    public CompletableFuture<ActionResult> removeIpPunishment(PunishmentType type, PlayerBan targetPlayer, Actor sender) {
        return CompletableFuture.supplyAsync(() -> {
            String ip = this.resolveAddress(targetPlayer)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-ip:" + targetPlayer.getInput()));
            long now = System.currentTimeMillis();
            // Same as removePunishment but matched on the resolved address, which resolveAddress
            // has already normalized.
            int deleted = this.storage.removePunishmentsByIp(ip, type, now, sender.getName(), "Removed by " + sender.getName());
            if (type == PunishmentType.IP_MUTE) {
                this.muteCache.removeByIp(ip);
            }
            if (this.redisSync != null) {
                this.redisSync.publishAction("remove");
            }
            return deleted > 0
                    ? ActionResult.succeededWithCount("punishment-removed", ip, type.displayName(), deleted)
                    : ActionResult.failed("punishment-not-found", ip, type.displayName());
        }, this.executor);
    }

    public CompletableFuture<ActionResult> unwarn(PlayerBan targetPlayer, String warningId, Actor sender) {
        return CompletableFuture.supplyAsync(() -> {
            PlayerIdentity identity = resolvePlayer(targetPlayer)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + targetPlayer.getInput()));
            long now = System.currentTimeMillis();
            // A null id means every active warning, so unwarn(target, null, sender) passes "all"
            // to storage.
            String targetId = warningId == null ? "all" : warningId;
            int deleted = this.storage.removeWarnings(
                    identity.getUuid(),
                    targetId,
                    now,
                    sender.getName(),
                    "Unwarn by " + sender.getName()
            );
            if (this.redisSync != null) {
                this.redisSync.publishAction("unwarn");
            }
            return deleted > 0
                    ? ActionResult.succeededWithCount("unwarned", identity.getName(), PunishmentType.WARN.displayName(), deleted)
                    : ActionResult.failed("punishment-not-found", identity.getName(), PunishmentType.WARN.displayName());
        }, this.executor);
    }

    public CompletableFuture<ActionResult> rollback(String staffName, long since, Actor sender) {
        return CompletableFuture.supplyAsync(() -> {
            long now = System.currentTimeMillis();
            // Lifts the punishments issued by staffName from the since timestamp onward and
            // returns how many were lifted.
            int removed = this.storage.removeByStaff(staffName, since, now, sender.getName(), "Rollback by " + sender.getName());
            // A rollback can lift mutes of any player, so the whole cache is rebuilt for online
            // players.
            this.reapplyMutesToOnlinePlayers();
            if (this.redisSync != null) {
                this.redisSync.publishAction("rollback");
            }
            // A rollback that lifts nothing still succeeds, with a count of 0.
            return ActionResult.succeededWithCount("rollback-complete", staffName, "rollback", removed);
        }, this.executor);
    }

    public CompletableFuture<List<PunishmentRecord>> getActivePunishments(PlayerBan targetPlayer) {
        return CompletableFuture.supplyAsync(() -> {
            PlayerIdentity identity = resolvePlayer(targetPlayer)
                    .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + targetPlayer.getInput()));
            // The IP is null for players resolved only through the Mojang lookup, so then only
            // UUID-based punishments can match.
            return this.storage.findActivePunishments(
                    identity.getUuid(),
                    identity.getIp(),
                    System.currentTimeMillis()
            );
        }, this.executor);
    }

    public CompletableFuture<List<PunishmentRecord>> getHistory(PlayerBan targetPlayer, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // An unresolvable target is not an error here; the name search below still runs.
            Optional<PlayerIdentity> identity = this.resolvePlayer(targetPlayer);
            if (identity.isPresent()) {
                List<PunishmentRecord> records = this.storage.findPunishmentsByUuid(identity.get().getUuid(), limit);
                if (!records.isEmpty()) {
                    return records;
                }
            }
            // Reached when the target could not be resolved or had no records under its UUID, so
            // history stored under the typed name is still found.
            return this.storage.findPunishmentsByName(targetPlayer.getInput(), limit);
        }, this.executor);
    }

    public CompletableFuture<List<PunishmentRecord>> getIpPunishmentHistory(String ip, int limit) {
        // The address is passed through as given, with no resolution step.
        return CompletableFuture.supplyAsync(() -> this.storage.findPunishmentsByIp(ip, limit), this.executor);
    }

    public CompletableFuture<List<IpHistoryEntry>> getIpHistory(PlayerBan targetPlayer, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            // Input that is itself an address is searched directly; otherwise the player's UUID is
            // used, and an unknown player gives an empty list rather than a failed future.
            if (IpAddresses.isIpAddress(targetPlayer.getInput())) {
                return this.storage.findIpHistoryByIp(targetPlayer.getInput(), limit);
            }
            Optional<PlayerIdentity> identity = this.resolvePlayer(targetPlayer);
            return identity.isPresent()
                    ? this.storage.findIpHistoryByUuid(identity.get().getUuid(), limit)
                    : List.of();
        }, this.executor);
    }

    public CompletableFuture<List<DupeEntry>> getDupeIps(PlayerBan targetPlayer, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            String ip;
            if (IpAddresses.isIpAddress(targetPlayer.getInput())) {
                ip = IpAddresses.normalize(targetPlayer.getInput());
            } else {
                PlayerIdentity identity = this.resolvePlayer(targetPlayer)
                        .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + targetPlayer.getInput()));
                ip = identity.getIp();
            }
            // A player known only through the Mojang lookup has no IP, so the result is empty
            // instead of an error.
            if (ip == null || ip.isBlank()) {
                return List.of();
            }
            long now = System.currentTimeMillis();
            List<DupeEntry> result = new ArrayList<>();
            // Each account seen on the address costs one extra storage query, so a limit of 10
            // means up to 11 queries.
            for (IpHistoryEntry history : this.storage.findIpHistoryByIp(ip, limit)) {
                result.add(new DupeEntry(history, this.storage.findActivePunishments(history.getUuid(), history.getIp(), now)));
            }
            return result;
        }, this.executor);
    }

    public CompletableFuture<Integer> wipePunishments(UUID uuid, String playerName, String ip) {
        return CompletableFuture.supplyAsync(() -> {
            // Storage deletes by UUID and name; the address is used only to clear the cache entry
            // below.
            int deleted = this.storage.deletePlayerData(uuid, playerName);
            if (uuid != null) {
                this.muteCache.removeByUuid(uuid);
            }
            if (ip != null && !ip.isBlank()) {
                this.muteCache.removeByIp(ip);
            }
            if (this.redisSync != null) {
                this.redisSync.publishAction("wipe");
            }
            return deleted;
        }, this.executor);
    }

    /**
     * Runs synchronously on the caller's thread; a UUID ban wins over an IP ban, and the IP ban is
     * looked up only when no UUID ban exists.
     */
    public Optional<PunishmentRecord> findActiveBan(UUID uuid, String ip) {
        long now = System.currentTimeMillis();
        Optional<PunishmentRecord> ban = this.storage.findActivePunishment(uuid, PunishmentType.BAN, now);
        return ban.isPresent() ? ban : this.storage.findActivePunishmentByIp(ip, PunishmentType.IP_BAN, now);
    }

    public void onPlayerJoin(UUID uuid, String name, String ip) {
        CompletableFuture.runAsync(() -> {
            long now = System.currentTimeMillis();
            // The login is stored before mutes are refreshed, both on the same pool task.
            this.storage.recordLogin(uuid, name, ip, now);
            this.refreshMutes(uuid, ip);
        }, this.executor);
    }

    /**
     * Synchronous; for the UUID and then the address, an active mute is cached and an absent one
     * is evicted, so a mute that expired since the last check is dropped from the cache.
     */
    public void refreshMutes(UUID uuid, String ip) {
        long now = System.currentTimeMillis();
        this.storage.findActivePunishment(uuid, PunishmentType.MUTE, now)
                .ifPresentOrElse(this.muteCache::put, () -> this.muteCache.removeByUuid(uuid));
        this.storage.findActivePunishmentByIp(ip, PunishmentType.IP_MUTE, now)
                .ifPresentOrElse(this.muteCache::put, () -> this.muteCache.removeByIp(ip));
    }

    // Snapshots online players on the main thread, then rebuilds the mute cache off-thread.
    public void reapplyMutesToOnlinePlayers() {
        // Bukkit's online player list must be read on the main thread, so the snapshot is taken in
        // a scheduled task.
        this.plugin.getServer().getScheduler().runTask(
                this.plugin,
                () -> {
                    List<PlayerAddress> addresses = new ArrayList<>();
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // A player whose address is unavailable is recorded with a null IP, which
                        // still refreshes and keeps the UUID entry.
                        String address = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
                        addresses.add(new PlayerAddress(player.getUniqueId(), address));
                    }
                    CompletableFuture.runAsync(() -> {
                        // The online players are refreshed in place and every other entry is
                        // dropped after, on the same worker, so a mute still in force is never
                        // missing meanwhile.
                        for (PlayerAddress address : addresses) {
                            this.refreshMutes(address.getUuid(), address.getIp());
                        }
                        this.muteCache.retain(addresses.stream().map(PlayerAddress::getUuid).toList(),
                                addresses.stream().map(PlayerAddress::getIp).toList());
                    }, this.executor);
                }
        );
    }

    /**
     * Fire and forget: the target is used as given, without resolvePlayer, so the UUID and IP may
     * be null.
     */
    public void recordKick(PlayerBan targetPlayer, String reason, Actor sender) {
        CompletableFuture.runAsync(() -> {
            long now = System.currentTimeMillis();
            // A kick is stored as already lifted, with its expiry and removal time both equal to
            // its creation time and "SYSTEM" as remover, so it appears in history as an event.
            PunishmentRecord record = new PunishmentRecord(
                    this.generateUniqueId(targetPlayer.getName() == null ? targetPlayer.getInput() : targetPlayer.getName(), PunishmentType.KICK),
                    PunishmentType.KICK,
                    targetPlayer.getUuid(),
                    targetPlayer.getName() == null ? targetPlayer.getInput() : targetPlayer.getName(),
                    targetPlayer.getIp(),
                    reason,
                    sender.getUuid(),
                    sender.getName(),
                    this.settings.getServerId(),
                    now,
                    now,
                    false,
                    now,
                    "SYSTEM",
                    "Kick event"
            );
            this.storage.addPunishment(record);
            if (this.redisSync != null) {
                this.redisSync.publishChange("kick", record);
            }
        }, this.executor);
    }

    public Optional<PlayerIdentity> resolvePlayer(PlayerBan targetPlayer) {
        if (targetPlayer.getUuid() != null) {
            // A given UUID is trusted without any storage lookup; the name falls back to the raw
            // input and the IP may be null.
            String name = targetPlayer.getName() == null ? targetPlayer.getInput() : targetPlayer.getName();
            return Optional.of(new PlayerIdentity(targetPlayer.getUuid(), name, targetPlayer.getIp()));
        }
        Optional<PlayerInfo> playerByName = this.storage.findIdentityByName(targetPlayer.getInput());
        if (playerByName.isPresent()) {
            PlayerInfo info = playerByName.get();
            return Optional.of(new PlayerIdentity(info.getUuid(), info.getName(), info.getLastIp()));
        }
        if (this.settings.getPunishments().isProfileLookupEnabled()) {
            // A blocking network call, run on the calling thread; callers in this class reach it
            // only from pool tasks.
            Optional<MojangProfileClient.ProfileRecord> profile = this.profileClient.lookupByName(targetPlayer.getInput());
            if (profile.isPresent()) {
                // Profiles found only online have no known address, so the identity's IP is null.
                return Optional.of(new PlayerIdentity(profile.get().uuid(), profile.get().name(), null));
            }
        }
        return Optional.empty();
    }

    public Optional<String> resolveAddress(PlayerBan targetPlayer) {
        // A blank IP is treated like a missing one.
        if (targetPlayer.getIp() != null && !targetPlayer.getIp().isBlank()) {
            return Optional.of(IpAddresses.normalize(targetPlayer.getIp()));
        }
        if (IpAddresses.isIpAddress(targetPlayer.getInput())) {
            return Optional.of(IpAddresses.normalize(targetPlayer.getInput()));
        }
        // Empty when the name has no stored address, which makes the IP actions fail with
        // "unknown-ip:".
        return this.storage.findLastIpByName(targetPlayer.getInput()).map(IpAddresses::normalize);
    }

    public CompletableFuture<Optional<PunishmentRecord>> checkWarnAutoBan(PlayerBan targetPlayer, Actor sender) {
        // With auto-ban disabled, the result completes immediately and no pool task or storage
        // query is used.
        if (!this.settings.getWarnings().getAutoBan().isEnabled()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return CompletableFuture.supplyAsync(() -> {
            Optional<PlayerIdentity> identity = this.resolvePlayer(targetPlayer);
            if (identity.isEmpty()) {
                return Optional.empty();
            }
            // Checks run one at a time, so warnings processed together create one automatic ban.
            synchronized (this) {
                long now = System.currentTimeMillis();
                List<PunishmentRecord> warnings = this.storage.findActiveWarnings(identity.get().getUuid(), now);
                // With a threshold of 3, two active warnings return empty; the third brings the
                // count to 3 and the check passes.
                if (warnings.size() < this.settings.getWarnings().getAutoBan().getThreshold()) {
                    return Optional.empty();
                }
                // An active ban already in force stops further warnings past the threshold from
                // stacking new automatic bans.
                if (this.storage.findActivePunishment(identity.get().getUuid(), PunishmentType.BAN, now).isPresent()) {
                    return Optional.empty();
                }
                // A configured duration that does not parse falls back to one day.
                long expiry = DurationParser.expiryFrom(
                        DurationParser.parse(this.settings.getWarnings().getAutoBan().getDuration()).orElse(Duration.ofDays(1L)),
                        now
                );
                PunishmentRecord record = new PunishmentRecord(
                        this.generateUniqueId(identity.get().getName(), PunishmentType.BAN),
                        PunishmentType.BAN,
                        identity.get().getUuid(),
                        identity.get().getName(),
                        identity.get().getIp(),
                        this.settings.getWarnings().getAutoBan().getReason(),
                        sender.getUuid(),
                        sender.getName(),
                        this.settings.getServerId(),
                        now,
                        expiry,
                        true,
                        0L,
                        null,
                        null
                );
                // The insert happens inside the lock, so a concurrent check sees this ban and
                // stops at the check above.
                this.storage.addPunishment(record);
                if (this.redisSync != null) {
                    this.redisSync.publishChange("auto-ban", record);
                }
                return Optional.of(record);
            }
        }, this.executor);
    }

    // Tries up to 25 ids that are not yet stored; falls back to an unchecked one.
    private String generateUniqueId(String targetName, PunishmentType type) {
        // Each attempt costs one existence query against storage.
        for (int i = 0; i < 25; i++) {
            String id = PunishmentIdGenerator.generateId(targetName, type);
            if (!this.storage.existsPunishment(id)) {
                return id;
            }
        }
        return PunishmentIdGenerator.generateId(targetName, type);
    }

    @Override
    public void close() {
        // Lets running and queued tasks finish, so issued punishments and logins are stored before
        // storage closes; only tasks still running after 30 seconds are interrupted.
        this.executor.shutdown();
        try {
            if (!this.executor.awaitTermination(30, TimeUnit.SECONDS)) {
                this.executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the exception so the caller's thread still
            // sees the interruption.
            this.executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Resolved target shared by the player actions; the explicit getters just return the record
     * components, and the IP may be null.
     */
    public record PlayerIdentity(UUID uuid, String name, String ip) {
        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getIp() {
            return ip;
        }
    }

    /**
     * One entry of the main-thread snapshot; the IP is null when the player's address was
     * unavailable.
     */
    private record PlayerAddress(UUID uuid, String ip) {
        public UUID getUuid() {
            return uuid;
        }

        public String getIp() {
            return ip;
        }
    }
}

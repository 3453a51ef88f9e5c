/*
 * Wipes one player's account in three stages. First the target is resolved: it comes from the
 * online player list if that player is online, or else from a stored account lookup on the private
 * executor. Next, on the server main thread, configured console commands run and the online
 * player's state is optionally reset and the player kicked. Last, per-world player files are
 * deleted after a tick delay while stored punishment data is optionally cleared, and both counts
 * go into a WipeResult. The single-thread executor is shared by offline resolution and file
 * deletion, and close() stops it.
 */
package it.bad0320.badbans.service;

import it.bad0320.badbans.BadBansPlugin;
import it.bad0320.badbans.config.BadBansSettings;
import it.bad0320.badbans.model.StaffActor;
import it.bad0320.badbans.model.TargetInput;
import it.bad0320.badbans.util.Text;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.potion.PotionEffect;

/**
 * Each returned future fails with the first exception from any stage, including an
 * IllegalArgumentException whose message starts with "unknown-player:" when the target cannot be
 * resolved.
 */
public final class WipeService implements AutoCloseable {
    private final BadBansPlugin plugin;
    private final PunishmentService punishmentService;
    /**
     * A single thread, so offline lookups and file deletions from concurrent wipes run one at a
     * time in submission order.
     */
    private final ExecutorService executor;

    public WipeService(BadBansPlugin plugin, PunishmentService punishmentService) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * All three execution options are read from the wipe settings at the moment of the call.
     */
    public CompletableFuture<WipeResult> wipe(String rawPlayer, StaffActor actor) {
        return wipe(rawPlayer, actor, new WipeExecutionOptions(
                settings().wipe().clearBadBansData(),
                settings().wipe().resetOnlineState(),
                settings().wipe().kickIfOnline()
        ));
    }

    /**
     * Never clears stored punishment data and never kicks; only the online-state reset follows the
     * settings.
     */
    public CompletableFuture<WipeResult> wipeAfterBan(String rawPlayer, StaffActor actor) {
        return wipe(rawPlayer, actor, new WipeExecutionOptions(
                false,
                settings().wipe().resetOnlineState(),
                false
        ));
    }

    /**
     * Stage order matters: the main-thread stage finishes before file deletion is scheduled, so an
     * online player's state is reset before their files are removed.
     */
    private CompletableFuture<WipeResult> wipe(String rawPlayer, StaffActor actor, WipeExecutionOptions options) {
        if (rawPlayer == null || rawPlayer.isBlank()) {
            return failedFuture(new IllegalArgumentException("unknown-player:" + rawPlayer));
        }
        // The online lookup happens on the calling thread; only the offline fallback is moved to
        // the executor.
        ResolvedWipeTarget onlineSnapshot = onlineSnapshot(rawPlayer);
        return CompletableFuture.supplyAsync(
                () -> onlineSnapshot == null ? resolveOffline(rawPlayer) : onlineSnapshot,
                executor
        ).thenCompose(resolved -> runSync(() -> wipeOnlineStateAndExternalRanks(resolved, actor, options))
                .thenCompose(syncReport -> {
                    // File deletion and data clearing run concurrently, and thenCombine waits for
                    // both, so a failure in either fails the whole result.
                    CompletableFuture<FileReport> fileFuture = deleteFilesAfterDelay(resolved.uuid());
                    CompletableFuture<Integer> dataFuture = options.clearBadBansData()
                            ? punishmentService.wipeBadBansData(resolved.uuid(), resolved.name(), resolved.ip())
                            : CompletableFuture.completedFuture(0);
                    return fileFuture.thenCombine(dataFuture, (fileReport, rows) -> new WipeResult(
                            resolved.name(),
                            resolved.uuid(),
                            syncReport.wasOnline(),
                            fileReport.deleted(),
                            fileReport.failed(),
                            rows,
                            syncReport.rankCommandsExecuted()
                    ));
                }));
    }

    private ResolvedWipeTarget onlineSnapshot(String rawPlayer) {
        Player online = Bukkit.getPlayerExact(rawPlayer);
        if (online == null) {
            return null;
        }
        // The IP stays null when the player's address is unavailable.
        String ip = online.getAddress() == null ? null : online.getAddress().getAddress().getHostAddress();
        return new ResolvedWipeTarget(online.getUniqueId(), online.getName(), ip);
    }

    private ResolvedWipeTarget resolveOffline(String rawPlayer) {
        // An empty lookup result becomes an IllegalArgumentException, which completes the wipe
        // future exceptionally before any main-thread work runs.
        return punishmentService.resolveAccount(TargetInput.account(rawPlayer, null, rawPlayer, null))
                .map(target -> new ResolvedWipeTarget(target.uuid(), target.name(), target.ip()))
                .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + rawPlayer));
    }

    /**
     * Rank commands run whether or not the player is online; the player is looked up again by name
     * because they may have joined or left since resolution, and wasOnline reflects this second
     * lookup.
     */
    private SyncWipeReport wipeOnlineStateAndExternalRanks(ResolvedWipeTarget target, StaffActor actor, WipeExecutionOptions options) {
        int rankCommands = runExternalRankReset(target, actor);
        Player player = Bukkit.getPlayerExact(target.name());
        if (player == null) {
            return new SyncWipeReport(false, rankCommands);
        }
        if (options.resetOnlineState()) {
            resetOnlinePlayer(player);
        }
        if (options.kickIfOnline()) {
            // Both "player" and "target", and both "staff" and "actor", map to the same values, so
            // the kick message may use either key.
            player.kickPlayer(Text.apply(plugin.configManager().rawMessage("wipe-kick-message"), Map.of(
                    "player", target.name(),
                    "target", target.name(),
                    "uuid", target.uuid().toString(),
                    "staff", actor.name(),
                    "actor", actor.name()
            )));
        }
        return new SyncWipeReport(true, rankCommands);
    }

    /**
     * Returns how many commands were dispatched: 0 when disabled or when a required plugin is
     * named but not enabled. Null or blank entries are skipped and not counted, so the list
     * ["/reset", " "] dispatches "reset" and returns 1.
     */
    private int runExternalRankReset(ResolvedWipeTarget target, StaffActor actor) {
        BadBansSettings.ExternalRankReset external = settings().wipe().externalRankReset();
        if (!external.enabled()) {
            return 0;
        }
        String requiredPlugin = external.requiredPlugin();
        if (requiredPlugin != null && !requiredPlugin.isBlank() && !Bukkit.getPluginManager().isPluginEnabled(requiredPlugin)) {
            return 0;
        }
        int count = 0;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", target.name());
        placeholders.put("target", target.name());
        placeholders.put("uuid", target.uuid().toString());
        placeholders.put("staff", actor.name());
        placeholders.put("actor", actor.name());
        for (String rawCommand : external.commands()) {
            if (rawCommand == null || rawCommand.isBlank()) {
                continue;
            }
            String command = Text.plainApply(rawCommand, placeholders);
            // Bukkit.dispatchCommand expects the command without a leading slash, so one is
            // stripped if present.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.startsWith("/") ? command.substring(1) : command);
            count++;
        }
        return count;
    }

    private void resetOnlinePlayer(Player player) {
        player.closeInventory();
        player.getInventory().clear();
        player.getEnderChest().clear();
        player.setExp(0.0f);
        player.setLevel(0);
        player.setTotalExperience(0);
        player.setFoodLevel(20);
        player.setSaturation(5.0f);
        player.setExhaustion(0.0f);
        player.setFireTicks(0);
        player.setFallDistance(0.0f);
        player.setRemainingAir(player.getMaximumAir());
        // When the setting is off, the current game mode is set again, leaving it unchanged.
        player.setGameMode(settings().wipe().resetGameModeToSurvival() ? GameMode.SURVIVAL : player.getGameMode());
        // Iterates over a copy so removing effects does not modify the collection being looped
        // over.
        for (PotionEffect effect : List.copyOf(player.getActivePotionEffects())) {
            player.removePotionEffect(effect.getType());
        }
        // Every key in the player's persistent data container is removed, not only this plugin's,
        // using a copied key set for the same reason as the effect loop.
        for (NamespacedKey key : new HashSet<>(player.getPersistentDataContainer().getKeys())) {
            player.getPersistentDataContainer().remove(key);
        }
        if (settings().wipe().deleteAdvancements()) {
            resetAdvancements(player);
        }
        if (settings().wipe().deleteStats()) {
            resetStatistics(player);
        }
        // Recipes are undiscovered on every online reset, regardless of the advancement and stats
        // settings.
        resetRecipes(player);
    }

    private void resetAdvancements(Player player) {
        Iterator<Advancement> iterator = Bukkit.advancementIterator();
        while (iterator.hasNext()) {
            Advancement advancement = iterator.next();
            AdvancementProgress progress = player.getAdvancementProgress(advancement);
            // Revoking changes the awarded set, so a copy is iterated; this runs for every
            // advancement the server has registered.
            for (String criteria : new ArrayList<>(progress.getAwardedCriteria())) {
                try {
                    progress.revokeCriteria(criteria);
                } catch (IllegalArgumentException ignored) {
                    // Skip criteria that cannot be revoked.
                }
            }
        }
    }

    private void resetRecipes(Player player) {
        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            if (recipe instanceof Keyed keyed) {
                try {
                    player.undiscoverRecipe(keyed.getKey());
                } catch (IllegalArgumentException ignored) {
                    // Skip recipes that cannot be undiscovered.
                }
            }
        }
    }

    /**
     * Each statistic is first reset without a subkey; if that throws, it is retried for every
     * material and every entity type, since the code does not check which kind of subkey it needs.
     */
    private void resetStatistics(Player player) {
        for (Statistic statistic : Statistic.values()) {
            try {
                player.setStatistic(statistic, 0);
                // Untyped statistics that reset cleanly skip the subkey loops.
                continue;
            } catch (RuntimeException ignored) {
                // Material/entity statistics require explicit subkeys.
            }
            resetMaterialStatistic(player, statistic);
            resetEntityStatistic(player, statistic);
        }
    }

    private void resetMaterialStatistic(Player player, Statistic statistic) {
        for (Material material : Material.values()) {
            try {
                player.setStatistic(statistic, material, 0);
            } catch (RuntimeException ignored) {
                // Not every material applies to this statistic.
            }
        }
    }

    private void resetEntityStatistic(Player player, Statistic statistic) {
        for (EntityType entityType : EntityType.values()) {
            try {
                player.setStatistic(statistic, entityType, 0);
            } catch (RuntimeException ignored) {
                // Not every entity type applies to this statistic.
            }
        }
    }

    /**
     * When deletion is disabled, this completes immediately with (0, 0). Otherwise, after the
     * delay (negative values clamp to 0), the paths for all loaded worlds are collected on the
     * main thread and then deleted on the executor, and the returned future is completed from that
     * result.
     */
    private CompletableFuture<FileReport> deleteFilesAfterDelay(UUID uuid) {
        if (!settings().wipe().deletePlayerFiles()) {
            return CompletableFuture.completedFuture(new FileReport(0, 0));
        }
        CompletableFuture<FileReport> future = new CompletableFuture<>();
        long delay = Math.max(0L, settings().wipe().fileDeleteDelayTicks());
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            List<Path> paths = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) {
                paths.addAll(playerFiles(world, uuid));
            }
            CompletableFuture.supplyAsync(() -> deletePlayerFiles(paths), executor).whenComplete((report, throwable) -> {
                if (throwable != null) {
                    future.completeExceptionally(throwable);
                } else {
                    future.complete(report);
                }
            });
        }, delay);
        return future;
    }

    /**
     * A missing file is counted as neither deleted nor failed. For example, of four paths where
     * two are deleted, one does not exist and one throws IOException, the report is (2, 1).
     */
    private FileReport deletePlayerFiles(List<Path> paths) {
        int deleted = 0;
        int failed = 0;
        for (Path path : paths) {
            try {
                if (Files.deleteIfExists(path)) {
                    deleted++;
                }
            } catch (IOException exception) {
                failed++;
                plugin.getLogger().warning("Unable to delete player wipe file " + path + ": " + exception.getMessage());
            }
        }
        return new FileReport(deleted, failed);
    }

    /**
     * Up to four paths per world: playerdata/<uuid>.dat and .dat_old when playerdata deletion is
     * on, stats/<uuid>.json when stats deletion is on, and advancements/<uuid>.json when
     * advancement deletion is on.
     */
    private List<Path> playerFiles(World world, UUID uuid) {
        Path folder = world.getWorldFolder().toPath();
        String id = uuid.toString();
        List<Path> paths = new ArrayList<>();
        if (settings().wipe().deletePlayerdata()) {
            paths.add(folder.resolve("playerdata").resolve(id + ".dat"));
            paths.add(folder.resolve("playerdata").resolve(id + ".dat_old"));
        }
        if (settings().wipe().deleteStats()) {
            paths.add(folder.resolve("stats").resolve(id + ".json"));
        }
        if (settings().wipe().deleteAdvancements()) {
            paths.add(folder.resolve("advancements").resolve(id + ".json"));
        }
        return paths;
    }

    /**
     * Runs the supplier on the main thread at the next tick. Any Throwable is turned into an
     * exceptional completion so the caller's chain sees it.
     */
    private <T> CompletableFuture<T> runSync(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        });
        return future;
    }

    /**
     * Settings are re-read on every call, so a config reload during a wipe can change later steps.
     */
    private BadBansSettings settings() {
        return plugin.configManager().settings();
    }

    private static <T> CompletableFuture<T> failedFuture(Throwable throwable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(throwable);
        return future;
    }

    @Override
    public void close() {
        // shutdownNow interrupts the running task and drops queued ones, so futures waiting on
        // dropped lookups or deletions are never completed.
        executor.shutdownNow();
    }

    /**
     * ip may be null when the online player's address is unavailable.
     */
    private record ResolvedWipeTarget(UUID uuid, String name, String ip) {
    }

    private record FileReport(int deleted, int failed) {
    }

    /**
     * rankCommandsExecuted counts commands dispatched even when the player was offline.
     */
    private record SyncWipeReport(boolean wasOnline, int rankCommandsExecuted) {
    }

    private record WipeExecutionOptions(boolean clearBadBansData, boolean resetOnlineState, boolean kickIfOnline) {
    }
}

/*
 * Wipes a player's server state and, depending on the wipe settings, that player's punishment
 * records. A request first resolves the target to a UUID, name and IP, using the online player or
 * else a lookup through the punishment manager on a private single-thread executor. Rank commands
 * and in-memory resets then run on the server main thread. After that, a delayed main-thread task
 * collects per-world data files, which are deleted back on the executor, while punishment records
 * are cleared at the same time. Both results are merged into one cleanup result, and close() stops
 * the executor.
 */
package it.bad0320.badbans.player;

import it.bad0320.badbans.BadBansPlugin;
import it.bad0320.badbans.config.ServerConfig;
import it.bad0320.badbans.model.Actor;
import it.bad0320.badbans.model.PlayerBan;
import it.bad0320.badbans.util.TextFormatter;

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
 * Owns one worker thread, so offline lookups and file deletions from concurrent wipes run one at a
 * time in submission order.
 */
public final class PlayerWiper implements AutoCloseable {
    private final BadBansPlugin plugin;
    private final PunishmentManager punishments;
    private final ExecutorService executor;

    public PlayerWiper(BadBansPlugin plugin, PunishmentManager punishments) {
        this.plugin = plugin;
        this.punishments = punishments;
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Manual wipe: whether plugin data is cleared, online state is reset and an online target is
     * kicked all come from the wipe settings at call time.
     */
    public CompletableFuture<PlayerCleanupResult> wipe(String targetName, Actor actor) {
        return runWipe(targetName, actor, new WipeOptions(
                getSettings().getWipe().isClearBadBansData(),
                getSettings().getWipe().isResetOnlineState(),
                getSettings().getWipe().isKickIfOnline()
        ));
    }

    /**
     * Automatic variant that never clears this plugin's records and never kicks, but follows the
     * configured online-state reset.
     */
    public CompletableFuture<PlayerCleanupResult> autoWipe(String targetName, Actor actor) {
        return runWipe(targetName, actor, new WipeOptions(false, getSettings().getWipe().isResetOnlineState(), false));
    }

    /**
     * A null or blank name fails at once with the raw IllegalArgumentException, while an unknown
     * offline name fails later with that exception wrapped by supplyAsync. The punishment wipe is
     * only started once the main-thread step finishes, right after file deletion is scheduled, so
     * those two run concurrently.
     */
    private CompletableFuture<PlayerCleanupResult> runWipe(String targetName, Actor actor, WipeOptions options) {
        if (targetName == null || targetName.isBlank()) {
            return failedFuture(new IllegalArgumentException("unknown-player:" + targetName));
        }

        // Looked up before going async so an online target skips the offline lookup. The executor
        // task then returns this value unchanged.
        PlayerInfo resolved = findOnlinePlayer(targetName);
        return CompletableFuture.supplyAsync(() -> resolved == null ? loadOfflinePlayer(targetName) : resolved, executor)
                .thenCompose(player -> runOnMainThread(() -> wipeOnline(player, actor, options))
                        .thenCompose(onlineResult -> deleteFilesLater(player.uuid())
                                .thenCombine(options.clearBadBansData()
                                                ? punishments.wipePunishments(player.uuid(), player.name(), player.ip())
                                                : CompletableFuture.completedFuture(0),
                                        (deleteResult, cleared) -> new PlayerCleanupResult(
                                                player.name(),
                                                player.uuid(),
                                                onlineResult.wasOnline(),
                                                deleteResult.deleted(),
                                                deleteResult.failed(),
                                                cleared,
                                                onlineResult.rankCommandsExecuted()
                                        ))));
    }

    private PlayerInfo findOnlinePlayer(String targetName) {
        Player online = Bukkit.getPlayerExact(targetName);
        if (online == null) {
            return null;
        }
        // getAddress() can be null, in which case the IP stays null and is passed to the
        // punishment wipe as null.
        String ip = online.getAddress() == null ? null : online.getAddress().getAddress().getHostAddress();
        return new PlayerInfo(online.getUniqueId(), online.getName(), ip);
    }

    private PlayerInfo loadOfflinePlayer(String targetName) {
        // Unlike the online path, this takes the UUID, name and IP from the stored player record,
        // so a name with no stored record ends the wipe here.
        return punishments.resolvePlayer(PlayerBan.of(targetName, null, targetName, null))
                .map(player -> new PlayerInfo(player.getUuid(), player.getName(), player.getIp()))
                .orElseThrow(() -> new IllegalArgumentException("unknown-player:" + targetName));
    }

    /**
     * Runs on the main thread. Rank commands run even for offline targets, and the target is
     * looked up again by name because they may have joined or left since resolution.
     */
    private OnlineResult wipeOnline(PlayerInfo player, Actor actor, WipeOptions options) {
        int rankCommands = executeRankCommands(player, actor);
        Player online = Bukkit.getPlayerExact(player.name());
        if (online == null) {
            return new OnlineResult(false, rankCommands);
        }

        if (options.resetOnlineState()) {
            clearPlayerData(online);
        }

        if (options.kickIfOnline()) {
            // Kicks after the state reset, so the player is already cleared when disconnected, and
            // both the player and target placeholders get the same name.
            online.kickPlayer(TextFormatter.applyPlaceholdersColored(plugin.getConfigManager().getMessage("wipe-kick-message"), Map.of(
                    "player", player.name(),
                    "target", player.name(),
                    "uuid", player.uuid().toString(),
                    "staff", actor.getName(),
                    "actor", actor.getName()
            )));
        }
        return new OnlineResult(true, rankCommands);
    }

    /**
     * Returns how many commands were dispatched, not how many succeeded, because dispatchCommand's
     * result is ignored.
     */
    private int executeRankCommands(PlayerInfo player, Actor actor) {
        ServerConfig.ExternalRankConfig externalRankConfig = getSettings().getWipe().getExternalRank();
        if (!externalRankConfig.isEnabled()) {
            return 0;
        }

        String requiredPlugin = externalRankConfig.getRequiredPlugin();
        // A null or blank required plugin means no dependency check. A named plugin that is not
        // enabled skips every command and reports zero.
        if (requiredPlugin != null && !requiredPlugin.isBlank() && !Bukkit.getPluginManager().isPluginEnabled(requiredPlugin)) {
            return 0;
        }

        int executed = 0;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player.name());
        placeholders.put("target", player.name());
        placeholders.put("uuid", player.uuid().toString());
        placeholders.put("staff", actor.getName());
        placeholders.put("actor", actor.getName());

        for (String command : externalRankConfig.getCommands()) {
            if (command == null || command.isBlank()) {
                continue;
            }
            String rendered = TextFormatter.applyPlaceholders(command, placeholders);
            // The console does not take a leading slash, so a command rendered as "/say hi" is
            // dispatched as "say hi".
            if (rendered.startsWith("/")) {
                rendered = rendered.substring(1);
            }
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), rendered);
            executed++;
        }
        return executed;
    }

    /**
     * Resets in-memory state only. Food 20 and saturation 5 match a fresh player, and air is set
     * to the player's own maximum rather than a fixed number.
     */
    private void clearPlayerData(Player player) {
        player.closeInventory();
        player.getInventory().clear();
        player.getEnderChest().clear();
        player.setExp(0.0F);
        player.setLevel(0);
        player.setTotalExperience(0);
        player.setFoodLevel(20);
        player.setSaturation(5.0F);
        player.setExhaustion(0.0F);
        player.setFireTicks(0);
        player.setFallDistance(0.0F);
        player.setRemainingAir(player.getMaximumAir());
        // When survival is not forced, the current mode is set back, so nothing changes.
        player.setGameMode(getSettings().getWipe().isForceSurvival() ? GameMode.SURVIVAL : player.getGameMode());

        // Effects are copied first because removing them while iterating the live collection could
        // disturb the iteration.
        for (PotionEffect effect : List.copyOf(player.getActivePotionEffects())) {
            player.removePotionEffect(effect.getType());
        }

        // Keys are copied into a new set for the same reason: removal changes the container being
        // read.
        for (NamespacedKey key : new HashSet<>(player.getPersistentDataContainer().getKeys())) {
            player.getPersistentDataContainer().remove(key);
        }

        if (getSettings().getWipe().isResetAdvancements()) {
            revokeAdvancements(player);
        }
        if (getSettings().getWipe().isResetStatistics()) {
            resetStatistics(player);
        }
        // Unlike advancements and statistics, recipes are undiscovered on every online reset, with
        // no separate setting.
        undiscoverRecipes(player);
    }

    /**
     * Walks every advancement on the server and revokes each awarded criterion one by one, copying
     * the list first since revoking changes it.
     */
    private void revokeAdvancements(Player player) {
        Iterator<Advancement> advancements = Bukkit.advancementIterator();
        while (advancements.hasNext()) {
            Advancement advancement = advancements.next();
            AdvancementProgress progress = player.getAdvancementProgress(advancement);
            for (String criterion : new ArrayList<>(progress.getAwardedCriteria())) {
                try {
                    progress.revokeCriteria(criterion);
                } catch (IllegalArgumentException ignored) {
                    // skip criteria that cannot be revoked
                }
            }
        }
    }

    /**
     * Only recipes with a namespaced key can be undiscovered, so recipes that are not Keyed are
     * passed over.
     */
    private void undiscoverRecipes(Player player) {
        Iterator<Recipe> recipes = Bukkit.recipeIterator();
        while (recipes.hasNext()) {
            Recipe recipe = recipes.next();
            if (recipe instanceof Keyed keyedRecipe) {
                try {
                    player.undiscoverRecipe(keyedRecipe.getKey());
                } catch (IllegalArgumentException ignored) {
                    // skip recipes that cannot be undiscovered
                }
            }
        }
    }

    /**
     * The untyped setter throws for statistics that need a material or entity. Only then are both
     * typed forms tried across every material and every entity type, so one such statistic can
     * cause thousands of calls.
     */
    private void resetStatistics(Player player) {
        for (Statistic statistic : Statistic.values()) {
            try {
                player.setStatistic(statistic, 0);
                continue;
            } catch (RuntimeException ignored) {
                // fall back to the material and entity variants below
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
                // skip pairs the server rejects
            }
        }
    }

    private void resetEntityStatistic(Player player, Statistic statistic) {
        for (EntityType entityType : EntityType.values()) {
            try {
                player.setStatistic(statistic, entityType, 0);
            } catch (RuntimeException ignored) {
                // skip pairs the server rejects
            }
        }
    }

    /**
     * With deletion off, this completes at once with zero counts. A negative delay is clamped, so
     * -5 ticks runs on the next tick as if it were 0.
     */
    private CompletableFuture<DeleteResult> deleteFilesLater(UUID uuid) {
        if (!getSettings().getWipe().isDeleteFiles()) {
            return CompletableFuture.completedFuture(new DeleteResult(0, 0));
        }

        CompletableFuture<DeleteResult> future = new CompletableFuture<>();
        long delay = Math.max(0L, getSettings().getWipe().getDeleteDelayTicks());
        // Worlds are read on the main thread after the delay, giving an online kick time to finish
        // saving before files go. The disk work itself moves to the executor.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            List<Path> files = new ArrayList<>();
            for (World world : Bukkit.getWorlds()) {
                files.addAll(playerFiles(world, uuid));
            }

            // Completes the returned future by hand so its result depends on the async delete
            // rather than on the scheduler task.
            CompletableFuture.supplyAsync(() -> deleteFiles(files), executor)
                    .whenComplete((result, error) -> {
                        if (error != null) {
                            future.completeExceptionally(error);
                        } else {
                            future.complete(result);
                        }
                    });
        }, delay);
        return future;
    }

    /**
     * A file already missing counts as neither deleted nor failed, so deleted plus failed can be
     * less than the number of paths.
     */
    private DeleteResult deleteFiles(List<Path> files) {
        int deleted = 0;
        int failed = 0;
        for (Path file : files) {
            try {
                // deleteIfExists returns false for a missing file, which leaves both counters
                // unchanged.
                if (Files.deleteIfExists(file)) {
                    deleted++;
                }
            } catch (IOException exception) {
                failed++;
                plugin.getLogger().warning("Unable to delete player wipe file " + file + ": " + exception.getMessage());
            }
        }
        return new DeleteResult(deleted, failed);
    }

    /**
     * Builds up to four paths per world, each chosen by its own setting: two in playerdata, one in
     * stats and one in advancements.
     */
    private List<Path> playerFiles(World world, UUID uuid) {
        Path worldPath = world.getWorldFolder().toPath();
        String id = uuid.toString();
        List<Path> files = new ArrayList<>();
        if (getSettings().getWipe().isDeletePlayerData()) {
            files.add(worldPath.resolve("playerdata").resolve(id + ".dat"));
            files.add(worldPath.resolve("playerdata").resolve(id + ".dat_old"));
        }
        if (getSettings().getWipe().isResetStatistics()) {
            files.add(worldPath.resolve("stats").resolve(id + ".json"));
        }
        if (getSettings().getWipe().isResetAdvancements()) {
            files.add(worldPath.resolve("advancements").resolve(id + ".json"));
        }
        return files;
    }

    /**
     * Catches Throwable so a failing supplier completes the future exceptionally instead of
     * leaving the wipe chain waiting forever.
     */
    private <T> CompletableFuture<T> runOnMainThread(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    private ServerConfig getSettings() {
        return plugin.getConfigManager().getSettings();
    }

    /**
     * Returns an already failed future, so callers of runWipe handle bad input through the same
     * future path as other errors.
     */
    private static <T> CompletableFuture<T> failedFuture(Throwable throwable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(throwable);
        return future;
    }

    @Override
    public void close() {
        // Interrupts running work and drops queued lookups and deletions.
        executor.shutdownNow();
    }

    /**
     * Resolved identity of the target. The IP may be null when an online player has no address.
     */
    private record PlayerInfo(UUID uuid, String name, String ip) {
    }

    /**
     * wasOnline reflects the main-thread lookup, not the first lookup in runWipe.
     */
    private record OnlineResult(boolean wasOnline, int rankCommandsExecuted) {
    }

    private record WipeOptions(boolean clearBadBansData, boolean resetOnlineState, boolean kickIfOnline) {
    }

    /**
     * Counts from one batch of deletions: deleted files that existed and were removed, failed
     * files that threw an IOException.
     */
    private record DeleteResult(int deleted, int failed) {
    }
}

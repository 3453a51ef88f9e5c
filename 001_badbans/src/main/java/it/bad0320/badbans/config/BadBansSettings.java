/*
 * Immutable tree of every setting the plugin reads from config.yml. ConfigManager.load builds it
 * in one pass and swaps it whole on each load. The nested records group the keys by config
 * section.
 */
package it.bad0320.badbans.config;

import java.nio.file.Path;
import java.util.List;

public record BadBansSettings(
        String serverId,
        String minecraftVersion,
        Storage storage,
        Redis redis,
        Web web,
        Sounds sounds,
        Punishments punishments,
        Warnings warnings,
        Wipe wipe
) {
    /**
     * mode defaults to auto. databaseThreadPool is clamped to at least 1 when loaded, so a
     * configured 0 becomes 1.
     */
    public record Storage(String mode, int databaseThreadPool, MariaDb mariaDb, Sqlite sqlite) {}

    public record MariaDb(
            boolean enabled,
            String host,
            int port,
            String database,
            String username,
            String password,
            int poolSize,
            long connectionTimeoutMs
    ) {}

    /**
     * file is resolved inside the plugin data folder, so the default badbans.db becomes a file
     * named badbans.db in that folder.
     */
    public record Sqlite(Path file) {}

    public record Redis(
            boolean enabled,
            String host,
            int port,
            String password,
            int database,
            int timeoutMs,
            String channel
    ) {}

    public record Web(
            boolean enabled,
            String host,
            int port,
            String token,
            int maxResults
    ) {}

    public record Sounds(PunishmentSuccess punishmentSuccess) {}

    public record PunishmentSuccess(boolean enabled, String sound, float volume, float pitch) {}

    public record Punishments(
            String defaultReason,
            boolean broadcast,
            boolean allowMojangUuidLookup,
            List<String> blockedCommandsWhileMuted
    ) {}

    public record Warnings(AutoBan autoBan) {}

    /**
     * activeWarningsThreshold is always at least 1 as loaded. duration is kept as text, such as
     * the default 1d.
     */
    public record AutoBan(
            boolean enabled,
            int activeWarningsThreshold,
            String duration,
            String reason
    ) {}

    /**
     * fileDeleteDelayTicks is clamped to 0 or more. onBan is read from the top-level wipe-on-ban
     * key, not from under wipe.
     */
    public record Wipe(
            boolean resetOnlineState,
            boolean kickIfOnline,
            boolean deletePlayerFiles,
            boolean deletePlayerdata,
            boolean deleteStats,
            boolean deleteAdvancements,
            boolean clearBadBansData,
            boolean resetGameModeToSurvival,
            long fileDeleteDelayTicks,
            WipeOnBan onBan,
            ExternalRankReset externalRankReset
    ) {}

    public record WipeOnBan(boolean enabled) {}

    public record ExternalRankReset(
            boolean enabled,
            String requiredPlugin,
            List<String> commands
    ) {}
}

/*
 * Reads config.yml and messages.yml from the plugin data folder into nested settings objects and a
 * message lookup. load() must run before settings(), the message methods or
 * blockedCommandsWhileMuted() are used, since the fields are null until then. Calling load() again
 * replaces both fields. Each setting falls back to a hard-coded default when its key is missing,
 * and a few numeric values are clamped. Message lookups prepend the prefix key and then color the
 * text or substitute placeholders through Text.
 */
package it.bad0320.badbans.config;

import it.bad0320.badbans.util.Text;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    private final JavaPlugin plugin;
    private BadBansSettings settings;
    private FileConfiguration messages;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // With replace set to false, the bundled files are copied only when absent, so edits on
        // disk survive each load.
        plugin.saveResource("config.yml", false);
        plugin.saveResource("messages.yml", false);
        // reloadConfig re-reads config.yml from disk. Without it, getConfig would return the copy
        // cached by an earlier load.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // messages.yml is read directly rather than through getConfig, so it is held in its own
        // FileConfiguration.
        messages = YamlConfiguration.loadConfiguration(messagesFile);

        BadBansSettings.MariaDb mariaDb = new BadBansSettings.MariaDb(
                config.getBoolean("storage.mariadb.enabled", false),
                config.getString("storage.mariadb.host", "127.0.0.1"),
                config.getInt("storage.mariadb.port", 3306),
                config.getString("storage.mariadb.database", "badbans"),
                config.getString("storage.mariadb.username", "badbans"),
                config.getString("storage.mariadb.password", ""),
                config.getInt("storage.mariadb.pool-size", 10),
                config.getLong("storage.mariadb.connection-timeout-ms", 5000L));

        BadBansSettings.Sqlite sqlite = new BadBansSettings.Sqlite(
                new File(plugin.getDataFolder(), config.getString("storage.sqlite.file", "badbans.db")).toPath());

        // The thread pool is clamped to at least 1, so a configured 0 or negative value still
        // yields one database thread.
        BadBansSettings.Storage storage = new BadBansSettings.Storage(
                config.getString("storage.mode", "auto"),
                Math.max(1, config.getInt("storage.database-thread-pool", 4)),
                mariaDb,
                sqlite);

        BadBansSettings.Redis redis = new BadBansSettings.Redis(
                config.getBoolean("redis.enabled", false),
                config.getString("redis.host", "127.0.0.1"),
                config.getInt("redis.port", 6379),
                config.getString("redis.password", ""),
                config.getInt("redis.database", 0),
                config.getInt("redis.timeout-ms", 3000),
                config.getString("redis.channel", "badbans:sync"));

        BadBansSettings.Web web = new BadBansSettings.Web(
                config.getBoolean("web.enabled", true),
                config.getString("web.host", "0.0.0.0"),
                config.getInt("web.port", 8088),
                config.getString("web.token", "change-me"),
                config.getInt("web.max-results", 200));

        BadBansSettings.Sounds sounds = new BadBansSettings.Sounds(
                new BadBansSettings.PunishmentSuccess(
                        config.getBoolean("sounds.punishment-success.enabled", true),
                        config.getString("sounds.punishment-success.sound", "entity.experience_orb.pickup"),
                        (float) config.getDouble("sounds.punishment-success.volume", 1.0D),
                        (float) config.getDouble("sounds.punishment-success.pitch", 1.2D)));

        BadBansSettings.Punishments punishments = new BadBansSettings.Punishments(
                config.getString("punishments.default-reason", "No reason specified"),
                config.getBoolean("punishments.broadcast", true),
                config.getBoolean("punishments.allow-mojang-uuid-lookup", true),
                config.getStringList("punishments.blocked-commands-while-muted"));

        // The warning threshold is clamped to at least 1: a configured 0 or -2 becomes 1.
        BadBansSettings.AutoBan autoBan = new BadBansSettings.AutoBan(
                config.getBoolean("warnings.auto-ban.enabled", true),
                Math.max(1, config.getInt("warnings.auto-ban.active-warnings-threshold", 3)),
                config.getString("warnings.auto-ban.duration", "1d"),
                config.getString("warnings.auto-ban.reason", "Too many warnings reached"));

        BadBansSettings.ExternalRankReset externalRankReset = new BadBansSettings.ExternalRankReset(
                config.getBoolean("wipe.external-rank-reset.enabled", true),
                config.getString("wipe.external-rank-reset.required-plugin", "LuckPerms"),
                config.getStringList("wipe.external-rank-reset.commands"));

        // A missing wipe-on-ban key is written into config.yml as false and saved, so the option
        // appears in the file after the first load. An existing value is left untouched.
        if (!config.contains("wipe-on-ban")) {
            config.set("wipe-on-ban", false);
            plugin.saveConfig();
        }

        BadBansSettings.WipeOnBan wipeOnBan = new BadBansSettings.WipeOnBan(
                config.getBoolean("wipe-on-ban", false));

        // The file delete delay is clamped to zero or more ticks: -5 becomes 0, and 40 stays 40.
        BadBansSettings.Wipe wipe = new BadBansSettings.Wipe(
                config.getBoolean("wipe.reset-online-state", true),
                config.getBoolean("wipe.kick-if-online", true),
                config.getBoolean("wipe.delete-player-files", true),
                config.getBoolean("wipe.delete-playerdata", true),
                config.getBoolean("wipe.delete-stats", true),
                config.getBoolean("wipe.delete-advancements", true),
                config.getBoolean("wipe.clear-badbans-data", true),
                config.getBoolean("wipe.reset-game-mode-to-survival", true),
                Math.max(0L, config.getLong("wipe.file-delete-delay-ticks", 40L)),
                wipeOnBan,
                externalRankReset);

        // settings is replaced only after every section is built. Callers still holding the
        // previous object keep its values.
        settings = new BadBansSettings(
                config.getString("server-id", "server-1"),
                config.getString("minecraft-version", "26.1.2"),
                storage,
                redis,
                web,
                sounds,
                punishments,
                new BadBansSettings.Warnings(autoBan),
                wipe);
    }

    public BadBansSettings settings() {
        return settings;
    }

    /**
     * A missing key returns the key itself. For example, rawMessage("appeal-url") yields the text
     * appeal-url instead of null when that entry is absent.
     */
    public String rawMessage(String key) {
        return messages.getString(key, key);
    }

    /**
     * The prefix, empty if unset, is prepended, and the whole string is passed through Text.color.
     */
    public String message(String key) {
        return Text.color(messages.getString("prefix", "") + rawMessage(key));
    }

    /**
     * Placeholders are copied into a new map before Text.apply, so the caller's map is not the one
     * handed over. The prefix is prepended here too.
     */
    public String message(String key, Map<String, String> placeholders) {
        Map<String, String> merged = new HashMap<>(placeholders);
        String prefix = messages.getString("prefix", "");
        return Text.apply(prefix + rawMessage(key), merged);
    }

    /**
     * Reads from the current settings, so after a reload the new list is returned.
     */
    public List<String> blockedCommandsWhileMuted() {
        return settings.punishments().blockedCommandsWhileMuted();
    }
}

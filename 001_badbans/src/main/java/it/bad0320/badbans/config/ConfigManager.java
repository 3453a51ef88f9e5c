/*
 * Reads config.yml and messages.yml from the plugin data folder, copying the bundled defaults when
 * a file is absent, and turns the configuration into a fresh BadBansSettings record on each
 * load(). Message lookups go through the messages.yml snapshot taken by the same load, adding the
 * prefix entry and Text colour or placeholder handling. settings() returns null, and the message
 * methods have no messages to read, until load() has run once, which BadBansPlugin does first in
 * onEnable.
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
        // Defaults are copied before reading, so a first start reads the bundled files. Existing
        // files are left untouched, which keeps server edits.
        saveDefaultResource("config.yml");
        saveDefaultResource("messages.yml");

        // reloadConfig rereads config.yml from disk, so a later load picks up edits made since the
        // previous one.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        // messages is replaced rather than merged, so a key removed from messages.yml falls back
        // to its key text in rawMessage.
        messages = YamlConfiguration.loadConfiguration(messagesFile);

        BadBansSettings.MariaDb mariaDb = new BadBansSettings.MariaDb(
                config.getBoolean("storage.mariadb.enabled", false),
                config.getString("storage.mariadb.host", "127.0.0.1"),
                config.getInt("storage.mariadb.port", 3306),
                config.getString("storage.mariadb.database", "badbans"),
                config.getString("storage.mariadb.username", "badbans"),
                config.getString("storage.mariadb.password", ""),
                config.getInt("storage.mariadb.pool-size", 10),
                config.getLong("storage.mariadb.connection-timeout-ms", 5000L)
        );

        BadBansSettings.Sqlite sqlite = new BadBansSettings.Sqlite(
                new File(plugin.getDataFolder(), config.getString("storage.sqlite.file", "badbans.db")).toPath()
        );

        BadBansSettings.Storage storage = new BadBansSettings.Storage(
                config.getString("storage.mode", "auto"),
                Math.max(1, config.getInt("storage.database-thread-pool", 4)),
                mariaDb,
                sqlite
        );

        BadBansSettings.Redis redis = new BadBansSettings.Redis(
                config.getBoolean("redis.enabled", false),
                config.getString("redis.host", "127.0.0.1"),
                config.getInt("redis.port", 6379),
                config.getString("redis.password", ""),
                config.getInt("redis.database", 0),
                config.getInt("redis.timeout-ms", 3000),
                config.getString("redis.channel", "badbans:sync")
        );

        BadBansSettings.Web web = new BadBansSettings.Web(
                config.getBoolean("web.enabled", true),
                config.getString("web.host", "0.0.0.0"),
                config.getInt("web.port", 8088),
                config.getString("web.token", "change-me"),
                config.getInt("web.max-results", 200)
        );

        BadBansSettings.Sounds sounds = new BadBansSettings.Sounds(
                new BadBansSettings.PunishmentSuccess(
                        config.getBoolean("sounds.punishment-success.enabled", true),
                        config.getString("sounds.punishment-success.sound", "entity.experience_orb.pickup"),
                        (float) config.getDouble("sounds.punishment-success.volume", 1.0D),
                        (float) config.getDouble("sounds.punishment-success.pitch", 1.2D)
                )
        );

        BadBansSettings.Punishments punishments = new BadBansSettings.Punishments(
                config.getString("punishments.default-reason", "No reason specified"),
                config.getBoolean("punishments.broadcast", true),
                config.getBoolean("punishments.allow-mojang-uuid-lookup", true),
                config.getStringList("punishments.blocked-commands-while-muted")
        );

        BadBansSettings.AutoBan autoBan = new BadBansSettings.AutoBan(
                config.getBoolean("warnings.auto-ban.enabled", true),
                Math.max(1, config.getInt("warnings.auto-ban.active-warnings-threshold", 3)),
                config.getString("warnings.auto-ban.duration", "1d"),
                config.getString("warnings.auto-ban.reason", "Too many warnings reached")
        );

        BadBansSettings.ExternalRankReset externalRankReset = new BadBansSettings.ExternalRankReset(
                config.getBoolean("wipe.external-rank-reset.enabled", true),
                config.getString("wipe.external-rank-reset.required-plugin", "LuckPerms"),
                config.getStringList("wipe.external-rank-reset.commands")
        );

        // wipe-on-ban is a top-level key. When it is absent, it is written as false and config.yml
        // is saved, so the option appears in the file after the first load.
        if (!config.contains("wipe-on-ban")) {
            config.set("wipe-on-ban", false);
            plugin.saveConfig();
        }

        BadBansSettings.WipeOnBan wipeOnBan = new BadBansSettings.WipeOnBan(
                config.getBoolean("wipe-on-ban", false)
        );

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
                externalRankReset
        );

        settings = new BadBansSettings(
                config.getString("server-id", "server-1"),
                config.getString("minecraft-version", "unknown"),
                storage,
                redis,
                web,
                sounds,
                punishments,
                new BadBansSettings.Warnings(autoBan),
                wipe
        );
    }

    /**
     * Copies a bundled resource into the data folder only when no file of that name exists there.
     * With replace set to false, saveResource is also never asked to overwrite.
     */
    private void saveDefaultResource(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
    }

    public BadBansSettings settings() {
        return settings;
    }

    /**
     * Falls back to the key itself when messages.yml lacks it, so a missing entry shows its key
     * instead of null.
     */
    public String rawMessage(String key) {
        return messages.getString(key, key);
    }

    /**
     * Prepends the prefix entry, which is empty when unset, then colours the whole string with
     * Text.color.
     */
    public String message(String key) {
        return Text.color(messages.getString("prefix", "") + rawMessage(key));
    }

    /**
     * Uses the same prefix rule, but the text goes through Text.apply with the placeholders.
     * Text.apply receives a copy rather than the caller's map.
     */
    public String message(String key, Map<String, String> placeholders) {
        Map<String, String> merged = new HashMap<>(placeholders);
        String prefix = messages.getString("prefix", "");
        return Text.apply(prefix + rawMessage(key), merged);
    }

    /**
     * Reads from the current settings, so a later load changes which commands ChatMuteListener
     * blocks.
     */
    public List<String> blockedCommandsWhileMuted() {
        return settings.punishments().blockedCommandsWhileMuted();
    }
}

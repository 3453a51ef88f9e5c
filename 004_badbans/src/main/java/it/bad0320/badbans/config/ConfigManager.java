/*
 * Reads config.yml and messages.yml from the plugin data folder into a ServerConfig tree and a
 * separate messages YAML, with a default value for each key it reads. It also builds prefixed,
 * colorized and placeholder-filled messages. loadSettings must run before any getter, because
 * settings and messages stay null until then. Each call replaces both objects instead of changing
 * the old ones.
 */
package it.bad0320.badbans.config;

import it.bad0320.badbans.util.TextFormatter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
  private final JavaPlugin plugin;
  private ServerConfig settings;
  private FileConfiguration messages;

  public ConfigManager(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  public void loadSettings() {
    // Bundled copies are written only when a file is missing, so files the server owner has edited
    // are never overwritten.
    saveDefaultResource("config.yml");
    saveDefaultResource("messages.yml");
    // Reloading first makes getConfig() below reflect the file as it is now on disk, not a copy
    // cached at startup.
    this.plugin.reloadConfig();

    FileConfiguration config = this.plugin.getConfig();
    File messagesFile = new File(this.plugin.getDataFolder(), "messages.yml");
    // Messages are parsed directly from the file on each load and are not part of the plugin's
    // main config.
    this.messages = YamlConfiguration.loadConfiguration(messagesFile);

    ServerConfig.MariaDbConfig mariaDb = new ServerConfig.MariaDbConfig(
        config.getBoolean("storage.mariadb.enabled", false),
        config.getString("storage.mariadb.host", "127.0.0.1"),
        config.getInt("storage.mariadb.port", 3306),
        config.getString("storage.mariadb.database", "badbans"),
        config.getString("storage.mariadb.username", "badbans"),
        config.getString("storage.mariadb.password", ""),
        config.getInt("storage.mariadb.pool-size", 10),
        config.getLong("storage.mariadb.connection-timeout-ms", 5000L)
    );

    // The configured file name is resolved inside the data folder; the default gives
    // <dataFolder>/badbans.db.
    ServerConfig.SqliteConfig sqlite = new ServerConfig.SqliteConfig(
        new File(this.plugin.getDataFolder(), config.getString("storage.sqlite.file", "badbans.db")).toPath()
    );

    ServerConfig.StorageConfig storage = new ServerConfig.StorageConfig(
        config.getString("storage.mode", "auto"),
        Math.max(1, config.getInt("storage.database-thread-pool", 4)),
        mariaDb,
        sqlite
    );

    ServerConfig.RedisConfig redis = new ServerConfig.RedisConfig(
        config.getBoolean("redis.enabled", false),
        config.getString("redis.host", "127.0.0.1"),
        config.getInt("redis.port", 6379),
        config.getString("redis.password", ""),
        config.getInt("redis.database", 0),
        config.getInt("redis.timeout-ms", 3000),
        config.getString("redis.channel", "badbans:sync")
    );

    ServerConfig.WebConfig web = new ServerConfig.WebConfig(
        config.getBoolean("web.enabled", true),
        config.getString("web.host", "0.0.0.0"),
        config.getInt("web.port", 8088),
        config.getString("web.token", "change-me"),
        config.getInt("web.max-results", 200)
    );

    ServerConfig.SoundsConfig sounds = new ServerConfig.SoundsConfig(
        new ServerConfig.SoundConfig(
            config.getBoolean("sounds.punishment-success.enabled", true),
            config.getString("sounds.punishment-success.sound", "entity.experience_orb.pickup"),
            (float) config.getDouble("sounds.punishment-success.volume", 1.0),
            (float) config.getDouble("sounds.punishment-success.pitch", 1.2)
        )
    );

    ServerConfig.PunishmentConfig punishments = new ServerConfig.PunishmentConfig(
        config.getString("punishments.default-reason", "No reason specified"),
        config.getBoolean("punishments.broadcast", true),
        config.getBoolean("punishments.allow-mojang-uuid-lookup", true),
        config.getStringList("punishments.blocked-commands-while-muted")
    );

    ServerConfig.AutoBanConfig autoBan = new ServerConfig.AutoBanConfig(
        config.getBoolean("warnings.auto-ban.enabled", true),
        Math.max(1, config.getInt("warnings.auto-ban.active-warnings-threshold", 3)),
        config.getString("warnings.auto-ban.duration", "1d"),
        config.getString("warnings.auto-ban.reason", "Too many warnings reached")
    );

    ServerConfig.ExternalRankConfig externalRank = new ServerConfig.ExternalRankConfig(
        config.getBoolean("wipe.external-rank-reset.enabled", true),
        config.getString("wipe.external-rank-reset.required-plugin", "LuckPerms"),
        config.getStringList("wipe.external-rank-reset.commands")
    );

    // Older configs lack this key; write the default back so it shows up in the file.
    if (!config.contains("wipe-on-ban")) {
      // saveConfig writes the whole in-memory config, so the key appears in the file from then on
      // and later loads skip this branch.
      config.set("wipe-on-ban", false);
      this.plugin.saveConfig();
    }

    ServerConfig.BanActionConfig banActions = new ServerConfig.BanActionConfig(
        config.getBoolean("wipe-on-ban", false)
    );

    ServerConfig.WipeConfig wipe = new ServerConfig.WipeConfig(
        config.getBoolean("wipe.reset-online-state", true),
        config.getBoolean("wipe.kick-if-online", true),
        config.getBoolean("wipe.delete-player-files", true),
        config.getBoolean("wipe.delete-playerdata", true),
        config.getBoolean("wipe.delete-stats", true),
        config.getBoolean("wipe.delete-advancements", true),
        config.getBoolean("wipe.clear-badbans-data", true),
        config.getBoolean("wipe.reset-game-mode-to-survival", true),
        Math.max(0L, config.getLong("wipe.file-delete-delay-ticks", 40L)),
        banActions,
        externalRank
    );

    this.settings = new ServerConfig(
        config.getString("server-id", "server-1"),
        config.getString("minecraft-version", "26.2"),
        storage,
        redis,
        web,
        sounds,
        punishments,
        new ServerConfig.WarningsConfig(autoBan),
        wipe
    );
  }

  private void saveDefaultResource(String name) {
    File target = new File(this.plugin.getDataFolder(), name);
    if (!target.exists()) {
      this.plugin.saveResource(name, false);
    }
  }

  public ServerConfig getSettings() {
    return this.settings;
  }

  public String getMessage(String key) {
    // A missing key returns the key itself, so an absent "ban-message" displays as "ban-message".
    // The text is returned raw, with no prefix or coloring.
    return this.messages.getString(key, key);
  }

  public String getPrefixedMessage(String key) {
    // If "prefix" is absent it counts as an empty string. Colorizing runs on the prefix and
    // message joined together.
    return TextFormatter.colorize(this.messages.getString("prefix", "") + getMessage(key));
  }

  public String getFormattedMessage(String key, Map<String, String> placeholders) {
    // The formatter receives a copy, so a caller can pass an immutable map such as Map.of without
    // its map being the one handed on.
    Map<String, String> values = new HashMap<>(placeholders);
    return TextFormatter.applyPlaceholdersColored(this.messages.getString("prefix", "") + getMessage(key), values);
  }

  public List<String> getBlockedCommands() {
    // The list is read from the current settings object on each call, so callers that ask each
    // time pick up a reload.
    return this.settings.getPunishments().getBlockedCommandsWhileMuted();
  }
}

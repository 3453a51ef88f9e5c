/*
 * Groups the plugin settings into nested records, one per config section: storage with its MariaDB
 * and SQLite branches, Redis, the web endpoint, sounds, punishment defaults, warnings with the
 * auto-ban rule, and wipe with its on-ban and external-rank parts. No record here checks or copies
 * its values, so the ranges noted on them hold only as far as the builder keeps them. Because
 * these are records, two snapshots with equal values compare equal. minecraftVersion and the
 * MariaDB enabled flag are reached only through their record accessors.
 */
package it.bad0320.badbans.config;

import java.nio.file.Path;
import java.util.List;

/**
 * Immutable snapshot built by ConfigManager.loadSettings. A reload builds a new ServerConfig, so
 * holders of an old instance keep the old values. The get-style accessors mirror the record
 * components for callers using bean-style names.
 */
public record ServerConfig(
    String serverId,
    String minecraftVersion,
    StorageConfig storage,
    RedisConfig redis,
    WebConfig web,
    SoundsConfig sounds,
    PunishmentConfig punishments,
    WarningsConfig warnings,
    WipeConfig wipe
) {
  public String getServerId() {
    return serverId;
  }

  public StorageConfig getStorage() {
    return storage;
  }

  public RedisConfig getRedis() {
    return redis;
  }

  public WebConfig getWeb() {
    return web;
  }

  public SoundsConfig getSounds() {
    return sounds;
  }

  public PunishmentConfig getPunishments() {
    return punishments;
  }

  public WarningsConfig getWarnings() {
    return warnings;
  }

  public WipeConfig getWipe() {
    return wipe;
  }

  /**
   * type is the storage.mode text, "auto" by default. threadPoolSize is at least 1.
   */
  public record StorageConfig(String type, int threadPoolSize, MariaDbConfig mariaDb, SqliteConfig sqlite) {
    public String getType() {
      return type;
    }

    public int getThreadPoolSize() {
      return threadPoolSize;
    }

    public MariaDbConfig getMariaDb() {
      return mariaDb;
    }

    public SqliteConfig getSqlite() {
      return sqlite;
    }
  }

  /**
   * The generated toString includes password, so logging a MariaDbConfig prints it; port, poolSize
   * and connectionTimeoutMs are stored as read, with no bounds applied here.
   */
  public record MariaDbConfig(
      boolean enabled,
      String host,
      int port,
      String database,
      String username,
      String password,
      int poolSize,
      long connectionTimeoutMs
  ) {
    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }

    public String getDatabase() {
      return database;
    }

    public String getUsername() {
      return username;
    }

    public String getPassword() {
      return password;
    }

    public int getPoolSize() {
      return poolSize;
    }

    public long getConnectionTimeoutMs() {
      return connectionTimeoutMs;
    }
  }

  /**
   * The file is resolved against the plugin data folder.
   */
  public record SqliteConfig(Path file) {
    public Path getFile() {
      return file;
    }
  }

  /**
   * As with MariaDbConfig, toString prints password; database is a number here, not a name.
   */
  public record RedisConfig(
      boolean enabled,
      String host,
      int port,
      String password,
      int database,
      int timeoutMs,
      String channel
  ) {
    public boolean isEnabled() {
      return enabled;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }

    public String getPassword() {
      return password;
    }

    public int getDatabase() {
      return database;
    }

    public int getTimeoutMs() {
      return timeoutMs;
    }

    public String getChannel() {
      return channel;
    }
  }

  /**
   * toString prints token as well, so logging the whole record shows it.
   */
  public record WebConfig(boolean enabled, String host, int port, String token, int maxResults) {
    public boolean isEnabled() {
      return enabled;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }

    public String getToken() {
      return token;
    }

    public int getMaxResults() {
      return maxResults;
    }
  }

  public record SoundsConfig(SoundConfig punishmentSuccess) {
    public SoundConfig getPunishmentSuccess() {
      return punishmentSuccess;
    }
  }

  /**
   * volume and pitch are floats kept as read; sound is plain text, and no lookup is done here.
   */
  public record SoundConfig(boolean enabled, String sound, float volume, float pitch) {
    public boolean isEnabled() {
      return enabled;
    }

    public String getSound() {
      return sound;
    }

    public float getVolume() {
      return volume;
    }

    public float getPitch() {
      return pitch;
    }
  }

  /**
   * The blocked-commands list is the reference the builder passed in, and
   * getBlockedCommandsWhileMuted hands out that same list.
   */
  public record PunishmentConfig(
      String defaultReason,
      boolean publicBroadcast,
      boolean profileLookupEnabled,
      List<String> blockedCommandsWhileMuted
  ) {
    public String getDefaultReason() {
      return defaultReason;
    }

    public boolean isPublicBroadcast() {
      return publicBroadcast;
    }

    public boolean isProfileLookupEnabled() {
      return profileLookupEnabled;
    }

    public List<String> getBlockedCommandsWhileMuted() {
      return blockedCommandsWhileMuted;
    }
  }

  public record WarningsConfig(AutoBanConfig autoBan) {
    public AutoBanConfig getAutoBan() {
      return autoBan;
    }
  }

  /**
   * threshold is at least 1. duration is kept as text and parsed when the auto-ban fires.
   */
  public record AutoBanConfig(boolean enabled, int threshold, String duration, String reason) {
    public boolean isEnabled() {
      return enabled;
    }

    public int getThreshold() {
      return threshold;
    }

    public String getDuration() {
      return duration;
    }

    public String getReason() {
      return reason;
    }
  }

  /**
   * commands is likewise the list passed in; requiredPlugin is only text here.
   */
  public record ExternalRankConfig(boolean enabled, String requiredPlugin, List<String> commands) {
    public boolean isEnabled() {
      return enabled;
    }

    public String getRequiredPlugin() {
      return requiredPlugin;
    }

    public List<String> getCommands() {
      return commands;
    }
  }

  /**
   * Read from the top-level "wipe-on-ban" key, not from the "wipe" section.
   */
  public record BanActionConfig(boolean enabled) {
    public boolean isEnabled() {
      return enabled;
    }
  }

  /**
   * deleteDelayTicks is never negative.
   */
  public record WipeConfig(
      boolean resetOnlineState,
      boolean kickIfOnline,
      boolean deleteFiles,
      boolean deletePlayerData,
      boolean resetStatistics,
      boolean resetAdvancements,
      boolean clearBadBansData,
      boolean forceSurvival,
      long deleteDelayTicks,
      BanActionConfig autoWipeOnBan,
      ExternalRankConfig externalRank
  ) {
    public boolean isResetOnlineState() {
      return resetOnlineState;
    }

    public boolean isKickIfOnline() {
      return kickIfOnline;
    }

    public boolean isDeleteFiles() {
      return deleteFiles;
    }

    public boolean isDeletePlayerData() {
      return deletePlayerData;
    }

    public boolean isResetStatistics() {
      return resetStatistics;
    }

    public boolean isResetAdvancements() {
      return resetAdvancements;
    }

    public boolean isClearBadBansData() {
      return clearBadBansData;
    }

    public boolean isForceSurvival() {
      return forceSurvival;
    }

    public long getDeleteDelayTicks() {
      return deleteDelayTicks;
    }

    public BanActionConfig getAutoWipeOnBan() {
      return autoWipeOnBan;
    }

    public ExternalRankConfig getExternalRank() {
      return externalRank;
    }
  }
}

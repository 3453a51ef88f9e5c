/*
 * Sets up the plugin on enable and shuts it down on disable. Settings are loaded first, then
 * storage is built from them, then one PunishmentManager wraps that storage and is shared by the
 * wiper, the optional Redis sync, both listeners, the web server and every command. The order of
 * construction follows these dependencies, so moving a step earlier would hand a component a null
 * field. Other components reach the config manager, the punishment manager, the wiper and the
 * multi-server flag through the getters.
 */
package it.bad0320.badbans;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import it.bad0320.badbans.command.BadBansCommand;
import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.listener.LoginListener;
import it.bad0320.badbans.listener.MuteListener;
import it.bad0320.badbans.player.PlayerWiper;
import it.bad0320.badbans.player.PunishmentManager;
import it.bad0320.badbans.storage.PunishmentStorage;
import it.bad0320.badbans.storage.StorageBackend;
import it.bad0320.badbans.storage.StorageFactory;
import it.bad0320.badbans.sync.RedisSync;
import it.bad0320.badbans.web.WebServer;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BadBansPlugin extends JavaPlugin {
  private ConfigManager configManager;
  private PunishmentStorage storage;
  private PunishmentManager punishments;
  private RedisSync redisSync;
  private WebServer webServer;
  private PlayerWiper playerWiper;
  /**
   * True only when the backend is MariaDB and RedisSync.start() returned true; otherwise false.
   */
  private boolean multiServer;

  @Override
  public void onEnable() {
    this.configManager = new ConfigManager(this);
    this.configManager.loadSettings();

    this.storage = StorageFactory.create(this, this.configManager.getSettings());
    this.punishments = new PunishmentManager(this, this.configManager.getSettings(), this.storage);
    this.playerWiper = new PlayerWiper(this, this.punishments);
    // Cross-server sync is only attempted on the MariaDB backend. Otherwise redisSync stays null
    // and multiServer is false.
    if (this.storage.getBackend() == StorageBackend.MARIADB) {
      // RedisSync gets a callback that reapplies mutes to online players through the shared
      // punishment manager.
      this.redisSync = new RedisSync(
          this,
          this.configManager.getSettings().getRedis(),
          () -> this.punishments.reapplyMutesToOnlinePlayers()
      );
      // The boolean from start() becomes the multi-server flag. If it is false, redisSync is still
      // assigned, handed to the manager and closed in onDisable.
      this.multiServer = this.redisSync.start();
      // This runs whatever start() returned, so the manager holds a RedisSync reference on every
      // MariaDB start.
      this.punishments.setRedisSync(this.redisSync);
    } else {
      this.multiServer = false;
      getLogger().info("Multi-server sync disabled because the active storage backend is not MariaDB.");
    }

    registerCommands();
    getServer().getPluginManager().registerEvents(new LoginListener(this, this.punishments, this.configManager), this);
    getServer().getPluginManager().registerEvents(new MuteListener(this.configManager, this.punishments), this);

    // The web server is built last, after the listeners, and takes the same config manager and
    // punishment manager as they do.
    this.webServer = new WebServer(this, this.configManager, this.punishments);
    this.webServer.start();

    getLogger().info("BadBans enabled. Backend=" + this.storage.getBackend() + ", multi-server=" + this.multiServer + ".");
  }

  @Override
  public void onDisable() {
    // Each field is null-checked because onEnable may have thrown before assigning it, and
    // redisSync is never set without MariaDB. Storage is closed last because the components
    // above it use it.
    if (this.webServer != null) {
      this.webServer.close();
    }
    if (this.redisSync != null) {
      this.redisSync.close();
    }
    if (this.playerWiper != null) {
      this.playerWiper.close();
    }
    if (this.punishments != null) {
      this.punishments.close();
    }
    if (this.storage != null) {
      this.storage.close();
    }
  }

  /**
   * loadSettings builds a new ServerConfig object, so this call does not hand the new values to
   * components that were given the earlier settings object in onEnable. The listeners read
   * messages and blocked commands through configManager on each event, so they do see the new
   * values.
   */
  public void reloadSettings() {
    this.configManager.loadSettings();
  }

  public ConfigManager getConfigManager() {
    return this.configManager;
  }

  public PunishmentManager getPunishments() {
    return this.punishments;
  }

  public PlayerWiper getPlayerWiper() {
    return this.playerWiper;
  }

  public boolean isMultiServer() {
    return this.multiServer;
  }

  private void registerCommands() {
    // One handler covers all of these labels, and the plugin itself also answers to "badbans".
    List<String> commands = List.of(
        "ban",
        "ipban",
        "tempban",
        "tempipban",
        "unban",
        "unbanip",
        "mute",
        "tempmute",
        "unmute",
        "ipmute",
        "unipmute",
        "warn",
        "tempwarn",
        "unwarn",
        "kick",
        "kickall",
        "check",
        "history",
        "iphistory",
        "dupeip",
        "wipe",
        "badbans"
    );
    // Commands are registered through Paper's COMMANDS lifecycle event. Each command gets its own
    // BadBansCommand carrying the label it was registered under.
    getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
      for (String command : commands) {
        // Each label gets a separate BadBansCommand instance, so 22 instances are created each
        // time the COMMANDS event fires.
        event.registrar().register(command, "BadBans command", new BadBansCommand(this, command));
      }
    });
  }
}

/*
 * Boots the plugin: it loads configuration, builds storage and then the punishment and wipe
 * services on top of it, and adds Redis sync only when the storage backend is MariaDB. It then
 * wires commands, the two listeners and the web server to those shared objects. The getters expose
 * the services built in onEnable to command executors, which receive this plugin instance.
 * onDisable shuts the pieces down in roughly the reverse order of creation.
 */
package it.bad0320.badbans;

import it.bad0320.badbans.command.BadBansCommand;
import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.listener.ChatMuteListener;
import it.bad0320.badbans.listener.ConnectionListener;
import it.bad0320.badbans.redis.RedisSyncService;
import it.bad0320.badbans.service.PunishmentService;
import it.bad0320.badbans.service.WipeService;
import it.bad0320.badbans.storage.StorageBackend;
import it.bad0320.badbans.storage.StorageFactory;
import it.bad0320.badbans.storage.StorageProvider;
import it.bad0320.badbans.web.BadBansWebServer;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class BadBansPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private StorageProvider storageProvider;
    private PunishmentService punishmentService;
    private RedisSyncService redisSyncService;
    private BadBansWebServer webServer;
    private WipeService wipeService;
    private boolean multiServerEnabled;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        // Settings must be loaded first, because storage, services and Redis are all built from
        // configManager.settings().
        configManager.load();

        storageProvider = StorageFactory.create(this, configManager.settings());
        punishmentService = new PunishmentService(this, configManager.settings(), storageProvider);
        wipeService = new WipeService(this, punishmentService);

        if (storageProvider.backend() == StorageBackend.MARIADB) {
            // RedisSyncService is handed a callback that reloads the mute cache for online
            // players, so that service can refresh mutes for players on this server.
            redisSyncService = new RedisSyncService(this, configManager.settings().redis(), () -> punishmentService.reloadMuteCacheForOnlinePlayers());
            // multiServerEnabled takes whatever start() returns, so it can be false even when
            // MariaDB is in use.
            multiServerEnabled = redisSyncService.start();
            punishmentService.attachRedis(redisSyncService);
        } else {
            multiServerEnabled = false;
            getLogger().info("Multi-server sync disabled because the active storage backend is not MariaDB.");
        }

        registerCommands();

        getServer().getPluginManager().registerEvents(new ConnectionListener(this, punishmentService, configManager), this);
        getServer().getPluginManager().registerEvents(new ChatMuteListener(configManager, punishmentService), this);

        webServer = new BadBansWebServer(this, configManager, punishmentService);
        webServer.start();

        getLogger().info("BadBans enabled. Backend=" + storageProvider.backend() + ", multi-server=" + multiServerEnabled + ".");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have stopped before creating it. Storage
        // is closed last, after the services built on it.
        if (webServer != null) webServer.close();
        if (redisSyncService != null) redisSyncService.close();
        if (wipeService != null) wipeService.close();
        if (punishmentService != null) punishmentService.close();
        if (storageProvider != null) storageProvider.close();
    }

    /**
     * Rereads only config.yml and messages.yml. Holders of configManager see the new values.
     * PunishmentService and storage keep the settings object given to them in onEnable, because
     * load() replaces that object instead of changing it.
     */
    public void reloadBadBans() {
        configManager.load();
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public PunishmentService punishmentService() {
        return punishmentService;
    }

    public WipeService wipeService() {
        return wipeService;
    }

    public boolean multiServerEnabled() {
        return multiServerEnabled;
    }

    /**
     * Every name must also be declared in plugin.yml; a missing one is logged and skipped. Each
     * command gets its own BadBansCommand, told its name, which acts as both executor and tab
     * completer.
     */
    private void registerCommands() {
        List<String> commands = List.of(
                "ban", "ipban", "tempban", "tempipban", "unban", "unbanip",
                "mute", "tempmute", "unmute", "ipmute", "unipmute",
                "warn", "tempwarn", "unwarn",
                "kick", "kickall", "check", "history", "iphistory", "dupeip", "wipe", "badbans"
        );

        for (String command : commands) {
            PluginCommand pluginCommand = getCommand(command);
            if (pluginCommand == null) {
                getLogger().warning("Command not declared in plugin.yml: " + command);
                continue;
            }
            BadBansCommand executor = new BadBansCommand(this, command);
            pluginCommand.setExecutor(executor);
            pluginCommand.setTabCompleter(executor);
        }
    }
}

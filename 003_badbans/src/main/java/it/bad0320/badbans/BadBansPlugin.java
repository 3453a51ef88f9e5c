/*
 * Boots the plugin on Paper. It loads configuration, builds the storage provider from the
 * settings, then builds the punishment and wipe services on top of that storage. Redis sync is
 * connected only when the chosen backend is MariaDB. It then registers the command labels and the
 * connection and chat-mute listeners, and starts the web server, all sharing one ConfigManager and
 * one PunishmentService. Shutdown closes these pieces with storage last.
 */
package it.bad0320.badbans;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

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

import java.util.Collection;
import java.util.List;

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
        // Config must load first, because every later constructor reads configManager.settings(),
        // which is null until load() has run.
        configManager = new ConfigManager(this);
        configManager.load();

        storageProvider = StorageFactory.create(this, configManager.settings());
        punishmentService = new PunishmentService(this, configManager.settings(), storageProvider);
        wipeService = new WipeService(this, punishmentService);

        // Redis sync is tied to the MariaDB backend. With any other backend, redisSyncService
        // stays null and onDisable skips closing it.
        if (storageProvider.backend() == StorageBackend.MARIADB) {
            // When a sync message arrives, this callback rebuilds the mute cache for online
            // players through the service created above.
            redisSyncService = new RedisSyncService(this, configManager.settings().redis(), () -> punishmentService.reloadMuteCacheForOnlinePlayers());
            // The flag records whether start() succeeded, not merely that MariaDB is active.
            // attachRedis below runs in either case.
            multiServerEnabled = redisSyncService.start();
            punishmentService.attachRedis(redisSyncService);
        } else {
            multiServerEnabled = false;
            getLogger().info("Multi-server sync disabled because the active storage backend is not MariaDB.");
        }

        registerPaperCommands();
        getServer().getPluginManager().registerEvents(new ConnectionListener(this, punishmentService, configManager), this);
        getServer().getPluginManager().registerEvents(new ChatMuteListener(configManager, punishmentService), this);

        webServer = new BadBansWebServer(this, configManager, punishmentService);
        webServer.start();

        getLogger().info("BadBans enabled. Backend=" + storageProvider.backend() + ", multi-server=" + multiServerEnabled + ".");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have thrown partway, leaving later
        // fields unset. Storage closes last, so the services built on it stop before their backend
        // goes away.
        if (webServer != null) {
            webServer.close();
        }
        if (redisSyncService != null) {
            redisSyncService.close();
        }
        if (wipeService != null) {
            wipeService.close();
        }
        if (punishmentService != null) {
            punishmentService.close();
        }
        if (storageProvider != null) {
            storageProvider.close();
        }
    }

    /**
     * Only re-reads the YAML files into ConfigManager. Objects handed the earlier settings
     * instance at enable time, such as the storage provider and punishment service, keep that
     * instance unless they ask ConfigManager again. Code that calls configManager on each use,
     * like the chat listener, sees the new values.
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

    private void registerPaperCommands() {
        List<String> commands = List.of(
                "ban", "ipban", "tempban", "tempipban", "unban", "unbanip",
                "mute", "tempmute", "unmute", "ipmute", "unipmute",
                "warn", "tempwarn", "unwarn",
                "kick", "kickall", "check", "history", "iphistory", "dupeip", "wipe", "badbans");

        // Registration happens inside Paper's COMMANDS lifecycle event rather than immediately.
        // Each label gets its own BadBansCommand built with that label.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            for (String command : commands) {
                event.registrar().register(command, "BadBans command", paperCommand(new BadBansCommand(this, command), command));
            }
        });
    }

    /**
     * Hands 001's executor and tab completer to Paper under the permission badbans.command.<label>.
     */
    private static BasicCommand paperCommand(BadBansCommand command, String label) {
        // Adapts one BadBansCommand to Paper's BasicCommand. The Bukkit Command argument is passed
        // as null, and the boolean result of onCommand is dropped. For the label tempban, the
        // required permission is badbans.command.tempban.
        return new BasicCommand() {
            @Override
            public void execute(CommandSourceStack source, String[] args) {
                command.onCommand(source.getSender(), null, label, args);
            }

            @Override
            public Collection<String> suggest(CommandSourceStack source, String[] args) {
                return command.onTabComplete(source.getSender(), null, label, args);
            }

            @Override
            public String permission() {
                return "badbans.command." + label;
            }
        };
    }
}

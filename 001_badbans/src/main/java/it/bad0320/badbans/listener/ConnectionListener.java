/*
 * Enforces bans at login and records each joining player. The pre-login handler asks the
 * punishment service for an active login ban for the connecting UUID and IP. On a hit it refuses
 * the connection with a message from messages.yml. The join handler passes UUID, name and IP to
 * recordLogin.
 */
package it.bad0320.badbans.listener;

import it.bad0320.badbans.BadBansPlugin;
import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.service.PunishmentService;
import it.bad0320.badbans.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class ConnectionListener implements Listener {
    private final BadBansPlugin plugin;
    private final PunishmentService punishmentService;
    private final ConfigManager configManager;

    public ConnectionListener(BadBansPlugin plugin, PunishmentService punishmentService, ConfigManager configManager) {
        this.plugin = plugin;
        this.punishmentService = punishmentService;
        this.configManager = configManager;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();
        Optional<Punishment> activeBan = punishmentService.findActiveLoginBan(event.getUniqueId(), ip);
        if (activeBan.isEmpty()) return;

        Punishment punishment = activeBan.get();
        // IP bans use the ipban-message template; every other type returned here uses ban-message.
        String key = punishment.type() == PunishmentType.IP_BAN ? "ipban-message" : "ban-message";
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("server", configManager.rawMessage("server-name"));
        placeholders.put("appeal", configManager.rawMessage("appeal-url"));
        // When the punishment has no stored name, the name the client sent at login is shown
        // instead.
        placeholders.put("target", punishment.targetName() == null ? event.getName() : punishment.targetName());
        placeholders.put("type", punishment.type().displayName());
        placeholders.put("reason", punishment.reason());
        placeholders.put("staff", punishment.staffName() == null ? "Console" : punishment.staffName());
        placeholders.put("actor", punishment.staffName() == null ? "Console" : punishment.staffName());
        placeholders.put("date", Text.formatShortDate(punishment.createdAt()));
        placeholders.put("expires", Text.formatTime(punishment.expiresAt()));
        placeholders.put("expires_in", Text.formatRemaining(punishment.expiresAt(), System.currentTimeMillis()));
        placeholders.put("duration", Text.formatRemaining(punishment.expiresAt(), punishment.createdAt()));
        placeholders.put("id", punishment.shortId());
        String message = Text.apply(configManager.rawMessage(key), placeholders);
        // KICK_BANNED refuses the login, so the player never reaches the join event.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, message);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // ip is null when the address is unavailable, and recordLogin is called with it anyway.
        String ip = event.getPlayer().getAddress() == null ? null : event.getPlayer().getAddress().getAddress().getHostAddress();
        punishmentService.recordLogin(event.getPlayer().getUniqueId(), event.getPlayer().getName(), ip);
    }
}

package it.bad0320.badbans;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Refuses banned logins, records each join's IP and blocks chat for muted players.
 */
public final class BadBansListener implements Listener {
    private final BadBansPlugin plugin;
    private final PunishmentManager manager;

    public BadBansListener(BadBansPlugin plugin, PunishmentManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * Runs off the main thread, so the store lookup does not stall the server tick.
     */
    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        Punishment ban = manager.loginBan(event.getUniqueId(), event.getAddress().getHostAddress());
        if (ban == null) return;
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, plugin.banMessage(ban));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // getAddress can be null; recordLogin then ignores the join.
        String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
        manager.recordLogin(player.getUniqueId(), player.getName(), ip);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
        Punishment mute = manager.mute(player.getUniqueId(), ip);
        if (mute == null) return;
        event.setCancelled(true);
        player.sendMessage(plugin.muteMessage(mute));
    }
}

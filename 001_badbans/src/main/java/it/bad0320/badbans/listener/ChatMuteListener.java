/*
 * Stops muted players from chatting and from running the commands listed in
 * blocked-commands-while-muted. Both handlers look the player up in the punishment service's mute
 * cache by UUID and current IP. On a hit they cancel the event and send the player a mute message
 * built from messages.yml placeholders.
 */
package it.bad0320.badbans.listener;

import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.service.PunishmentService;
import it.bad0320.badbans.util.Text;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ChatMuteListener implements Listener {
    private final ConfigManager configManager;
    private final PunishmentService punishmentService;

    public ChatMuteListener(ConfigManager configManager, PunishmentService punishmentService) {
        this.configManager = configManager;
        this.punishmentService = punishmentService;
    }

    /**
     * LOW priority runs before most listeners, so later ones see the event already cancelled.
     * ignoreCancelled skips chat that something else has already blocked.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // ip is null when the player's address is unavailable, and find receives it as is.
        String ip = event.getPlayer().getAddress() == null ? null : event.getPlayer().getAddress().getAddress().getHostAddress();
        Optional<Punishment> mute = punishmentService.muteCache().find(event.getPlayer().getUniqueId(), ip);
        if (mute.isEmpty()) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(muteMessage(mute.get()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String command = extractRootCommand(event.getMessage());
        // The list check comes first, so the mute lookup runs only for listed commands. Matching
        // is exact on the lowercased root, so list entries must be lowercase and without slash or
        // namespace to match.
        if (!configManager.blockedCommandsWhileMuted().contains(command)) return;

        Player player = event.getPlayer();
        String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
        Optional<Punishment> mute = punishmentService.muteCache().find(player.getUniqueId(), ip);
        if (mute.isEmpty()) return;
        event.setCancelled(true);
        player.sendMessage(muteMessage(mute.get()));
    }

    /**
     * Returns the command root in lowercase without a namespace, for example "/Msg Steve hi" gives
     * "msg", "/minecraft:msg" gives "msg" and "tell" gives "tell".
     */
    private String extractRootCommand(String message) {
        String clean = message.startsWith("/") ? message.substring(1) : message;
        int space = clean.indexOf(' ');
        String root = space == -1 ? clean : clean.substring(0, space);
        // Without a colon, indexOf returns -1, so the +1 keeps the whole root. With a colon, only
        // the part after the first one remains, so "/minecraft:Tell bob" ends as "tell".
        root = root.substring(root.indexOf(':') + 1);
        return root.toLowerCase(Locale.ROOT);
    }

    /**
     * Fills the same placeholder keys as the ban screen; staff and actor both fall back to
     * Console, and target falls back to unknown. duration spans createdAt to expiresAt, while
     * expires_in counts from now. A 2-hour mute created 30 minutes ago therefore has spans of 2
     * hours and 1.5 hours.
     */
    private String muteMessage(Punishment punishment) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("server", configManager.rawMessage("server-name"));
        placeholders.put("appeal", configManager.rawMessage("appeal-url"));
        placeholders.put("target", punishment.targetName() == null ? "unknown" : punishment.targetName());
        placeholders.put("type", punishment.type().displayName());
        placeholders.put("reason", punishment.reason());
        placeholders.put("staff", punishment.staffName() == null ? "Console" : punishment.staffName());
        placeholders.put("actor", punishment.staffName() == null ? "Console" : punishment.staffName());
        placeholders.put("date", Text.formatShortDate(punishment.createdAt()));
        placeholders.put("expires", Text.formatTime(punishment.expiresAt()));
        placeholders.put("expires_in", Text.formatRemaining(punishment.expiresAt(), System.currentTimeMillis()));
        placeholders.put("duration", Text.formatRemaining(punishment.expiresAt(), punishment.createdAt()));
        placeholders.put("id", punishment.shortId());
        return Text.apply(configManager.rawMessage("mute-message"), placeholders);
    }
}

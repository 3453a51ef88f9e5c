/*
 * Blocks chat, and chosen commands, for players who have an active mute. The player is looked up
 * in PunishmentService's mute cache by UUID and IP address. Chat is always checked, but a command
 * is checked only when its root name is in the configured blocked list. A blocked message or
 * command is cancelled, and the player receives the mute-message text filled with the punishment's
 * details.
 */
package it.bad0320.badbans.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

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
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ChatMuteListener implements Listener {
    private final ConfigManager configManager;
    private final PunishmentService punishmentService;

    public ChatMuteListener(ConfigManager configManager, PunishmentService punishmentService) {
        this.configManager = configManager;
        this.punishmentService = punishmentService;
    }

    /**
     * Because of ignoreCancelled, events that an earlier listener already cancelled are skipped.
     * Cancelling at LOW priority happens before listeners at higher priorities run.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // The IP is null when the player has no address, and the cache lookup then receives null
        // for it.
        String ip = event.getPlayer().getAddress() == null ? null : event.getPlayer().getAddress().getAddress().getHostAddress();
        Optional<Punishment> mute = punishmentService.muteCache().find(event.getPlayer().getUniqueId(), ip);
        if (mute.isEmpty()) {
            return;
        }

        event.setCancelled(true);
        event.getPlayer().sendMessage(muteMessage(mute.get()));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Only the first word is compared, lowercased and without the slash or a namespace. For
        // example, "/MSG bob hi" and "/minecraft:msg bob hi" both become "msg".
        String command = extractRootCommand(event.getMessage());
        // The blocked list is checked before the cache lookup, so a command that is not listed
        // costs no mute lookup. Entries must be lowercase with no slash to match, because contains
        // compares exactly.
        if (!configManager.blockedCommandsWhileMuted().contains(command)) {
            return;
        }

        Player player = event.getPlayer();
        String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
        Optional<Punishment> mute = punishmentService.muteCache().find(player.getUniqueId(), ip);
        if (mute.isEmpty()) {
            return;
        }

        event.setCancelled(true);
        player.sendMessage(muteMessage(mute.get()));
    }

    private String extractRootCommand(String message) {
        String clean = message.startsWith("/") ? message.substring(1) : message;
        int space = clean.indexOf(' ');
        String root = space == -1 ? clean : clean.substring(0, space);
        // Without a colon, indexOf returns -1, so adding 1 keeps the whole word. For
        // minecraft:msg, it returns 9, the substring starts at 10, and the result is msg.
        root = root.substring(root.indexOf(':') + 1);
        return root.toLowerCase(Locale.ROOT);
    }

    /**
     * staff and actor both fall back to Console when no staff name is stored. expires_in measures
     * from now, while duration measures from creation. The mute-message text gets no prefix here,
     * unlike ConfigManager.message.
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

/*
 * Blocks chat and a configured set of commands for players with an active mute, and sends them the
 * mute message instead. Mutes are looked up in the punishment manager's mute cache by UUID or IP.
 * Commands are reduced to a bare lowercase name before they are compared with the blocked list
 * from the config manager.
 */
package it.bad0320.badbans.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.player.PunishmentManager;
import it.bad0320.badbans.util.TextFormatter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class MuteListener implements Listener {
  private final ConfigManager configManager;
  private final PunishmentManager punishments;

  public MuteListener(ConfigManager configManager, PunishmentManager punishments) {
    this.configManager = configManager;
    this.punishments = punishments;
  }

  /**
   * LOW priority runs this before normal-priority handlers, and events already cancelled by
   * another handler are skipped.
   */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onChat(AsyncChatEvent event) {
    String ip = event.getPlayer().getAddress() == null ? null : event.getPlayer().getAddress().getAddress().getHostAddress();
    // Only the in-memory mute cache is checked here, not storage.
    Optional<PunishmentRecord> mute = this.punishments.getMuteCache().findActiveMute(event.getPlayer().getUniqueId(), ip);
    if (mute.isEmpty()) {
      return;
    }
    event.setCancelled(true);
    event.getPlayer().sendMessage(formatMuteMessage(mute.get()));
  }

  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    // The blocked-list check comes first, so the mute lookup runs only for commands on the list.
    String command = normalizeCommand(event.getMessage());
    // contains() is an exact match against the bare name, so list entries only match when they are
    // lowercase and written without a slash or namespace.
    if (!this.configManager.getBlockedCommands().contains(command)) {
      return;
    }

    Player player = event.getPlayer();
    String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
    Optional<PunishmentRecord> mute = this.punishments.getMuteCache().findActiveMute(player.getUniqueId(), ip);
    if (mute.isEmpty()) {
      return;
    }
    event.setCancelled(true);
    player.sendMessage(formatMuteMessage(mute.get()));
  }

  /**
   * For example, "/MSG Steve hi" and "/minecraft:msg Steve hi" become "msg". Input without a
   * leading slash is used as it is.
   */
  private String normalizeCommand(String raw) {
    String command = raw.startsWith("/") ? raw.substring(1) : raw;
    // Only text up to the first space is kept; a message of "/" alone becomes an empty string.
    int space = command.indexOf(' ');
    if (space != -1) {
      command = command.substring(0, space);
    }
    // indexOf returns -1 when there is no colon, and -1 + 1 = 0 keeps the whole name. For
    // "minecraft:msg" the colon is at index 9, so the result is "msg".
    command = command.substring(command.indexOf(':') + 1);
    return command.toLowerCase(Locale.ROOT);
  }

  private String formatMuteMessage(PunishmentRecord record) {
    Map<String, String> placeholders = new HashMap<>();
    placeholders.put("server", this.configManager.getMessage("server-name"));
    placeholders.put("appeal", this.configManager.getMessage("appeal-url"));
    // Unlike the ban screen, a record without a target name shows "unknown" here.
    placeholders.put("target", record.getTargetName() == null ? "unknown" : record.getTargetName());
    placeholders.put("type", record.getType().displayName());
    placeholders.put("reason", record.getReason());
    placeholders.put("staff", record.getStaffName() == null ? "Console" : record.getStaffName());
    placeholders.put("actor", record.getStaffName() == null ? "Console" : record.getStaffName());
    placeholders.put("date", TextFormatter.formatDate(record.getCreatedAt()));
    placeholders.put("expires", TextFormatter.formatDateTime(record.getExpiresAt()));
    placeholders.put("expires_in", TextFormatter.formatRemaining(record.getExpiresAt(), System.currentTimeMillis()));
    placeholders.put("duration", TextFormatter.formatRemaining(record.getExpiresAt(), record.getCreatedAt()));
    placeholders.put("id", record.getShortId());
    // The mute text uses the "mute-message" template without the configured prefix.
    return TextFormatter.applyPlaceholdersColored(this.configManager.getMessage("mute-message"), placeholders);
  }
}

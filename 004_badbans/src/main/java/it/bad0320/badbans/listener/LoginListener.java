/*
 * Refuses logins that have an active ban and reports joins to the punishment manager. Before
 * login, it looks up a ban by the player's UUID or connecting IP and, if one is found, rejects the
 * login with a ban screen built from the matching message template. On join, it passes the
 * player's UUID, name and IP to PunishmentManager.
 */
package it.bad0320.badbans.listener;

import it.bad0320.badbans.BadBansPlugin;
import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.player.PunishmentManager;
import it.bad0320.badbans.util.TextFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class LoginListener implements Listener {
  private final BadBansPlugin plugin;
  private final PunishmentManager punishments;
  private final ConfigManager configManager;

  public LoginListener(BadBansPlugin plugin, PunishmentManager punishments, ConfigManager configManager) {
    this.plugin = plugin;
    this.punishments = punishments;
    this.configManager = configManager;
  }

  @EventHandler
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    // This handler runs off the main server thread, so the lookup below does not hold up the tick
    // loop.
    String ip = event.getAddress().getHostAddress();
    Optional<PunishmentRecord> ban = this.punishments.findActiveBan(event.getUniqueId(), ip);
    if (ban.isEmpty()) {
      return;
    }

    PunishmentRecord record = ban.get();
    // Only IP_BAN records use the IP template; any other record type returned uses "ban-message".
    String template = record.getType() == PunishmentType.IP_BAN ? "ipban-message" : "ban-message";
    Map<String, String> placeholders = new HashMap<>();
    placeholders.put("server", this.configManager.getMessage("server-name"));
    placeholders.put("appeal", this.configManager.getMessage("appeal-url"));
    // Records without a stored target name fall back to the name given in the login attempt.
    placeholders.put("target", record.getTargetName() == null ? event.getName() : record.getTargetName());
    placeholders.put("type", record.getType().displayName());
    placeholders.put("reason", record.getReason());
    // "staff" and "actor" get the same value, and a record with no staff name is shown as
    // "Console".
    placeholders.put("staff", record.getStaffName() == null ? "Console" : record.getStaffName());
    placeholders.put("actor", record.getStaffName() == null ? "Console" : record.getStaffName());
    placeholders.put("date", TextFormatter.formatDate(record.getCreatedAt()));
    placeholders.put("expires", TextFormatter.formatDateTime(record.getExpiresAt()));
    // "expires_in" is counted from the current time, while "duration" below is counted from when
    // the record was created. For a record created at T with expiry T+86,400,000 ms, duration
    // always shows one day, and expires_in shrinks as time passes.
    placeholders.put("expires_in", TextFormatter.formatRemaining(record.getExpiresAt(), System.currentTimeMillis()));
    placeholders.put("duration", TextFormatter.formatRemaining(record.getExpiresAt(), record.getCreatedAt()));
    placeholders.put("id", record.getShortId());
    String kickMessage = TextFormatter.applyPlaceholdersColored(this.configManager.getMessage(template), placeholders);
    // KICK_BANNED rejects the connection before the player joins, with the formatted message as
    // the disconnect text.
    event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, kickMessage);
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    // getAddress() can return null, in which case a null IP is passed on to onPlayerJoin.
    String ip = event.getPlayer().getAddress() == null ? null : event.getPlayer().getAddress().getAddress().getHostAddress();
    this.punishments.onPlayerJoin(event.getPlayer().getUniqueId(), event.getPlayer().getName(), ip);
  }
}

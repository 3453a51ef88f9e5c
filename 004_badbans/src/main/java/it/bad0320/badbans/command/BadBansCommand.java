/*
 * Handles every BadBans chat command through one class that is registered once per command name.
 * execute first strips a trailing -s flag, then dispatches on the lowercased commandName to a
 * handler method. Handlers check argument counts and build a PlayerBan target from an online
 * player, an offline name or a literal IP. They then pass the work to the punishment service or
 * the player wiper, which return CompletableFutures. Each completion is moved back onto the server
 * scheduler with runTask before it touches players, so replies, kicks, sounds and broadcasts run
 * on the main thread, while synchronous argument errors surface as IllegalArgumentException.
 */
package it.bad0320.badbans.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import it.bad0320.badbans.BadBansPlugin;
import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.config.ServerConfig.SoundConfig;
import it.bad0320.badbans.model.Actor;
import it.bad0320.badbans.model.DupeEntry;
import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.PlayerBan;
import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.player.ActionResult;
import it.bad0320.badbans.player.PlayerCleanupResult;
import it.bad0320.badbans.util.DurationParser;
import it.bad0320.badbans.util.IpAddresses;
import it.bad0320.badbans.util.TextFormatter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One instance serves one command name; permission, suggest and execute all key off commandName,
 * so the same class gives different permission nodes, tab completions and behaviour for each
 * registration.
 */
public final class BadBansCommand implements BasicCommand {
    /**
     * Players holding this node receive silent broadcasts; broadcast uses it whenever -s was given
     * or public broadcasts are disabled in the settings.
     */
    private static final String SILENT_PERMISSION = "badbans.notify.silent";

    private final BadBansPlugin plugin;
    private final String commandName;

    public BadBansCommand(BadBansPlugin plugin, String commandName) {
        this.plugin = plugin;
        // Lowercased with Locale.ROOT so the dispatch switch and the list lookups below match
        // however the name was registered, without locale-specific case rules such as the Turkish
        // dotless i.
        this.commandName = commandName.toLowerCase(Locale.ROOT);
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // The flag is removed before dispatch so no handler ever sees "-s" as a player name,
        // duration or reason word.
        CommandArgs parsedArgs = parseArgs(args);
        String[] commandArgs = parsedArgs.values();
        boolean silent = parsedArgs.silent();
        try {
            // Names not listed fall through to the default message; the ban and mute variants
            // share punish and punishIp, with the temp flag deciding whether a duration is
            // mandatory.
            switch (commandName) {
                case "ban" -> punish(sender, commandArgs, PunishmentType.BAN, false, silent);
                case "tempban" -> punish(sender, commandArgs, PunishmentType.BAN, true, silent);
                case "ipban" -> punishIp(sender, commandArgs, PunishmentType.IP_BAN, false, silent);
                case "tempipban" -> punishIp(sender, commandArgs, PunishmentType.IP_BAN, true, silent);
                case "unban" -> removePunishment(sender, commandArgs, PunishmentType.BAN, "/unban <player> [-s]", silent);
                case "unbanip" -> removeIpPunishment(sender, commandArgs, PunishmentType.IP_BAN, "/unbanip <player|IP> [-s]", silent);
                case "mute" -> punish(sender, commandArgs, PunishmentType.MUTE, false, silent);
                case "tempmute" -> punish(sender, commandArgs, PunishmentType.MUTE, true, silent);
                case "unmute" -> removePunishment(sender, commandArgs, PunishmentType.MUTE, "/unmute <player> [-s]", silent);
                case "ipmute" -> punishIp(sender, commandArgs, PunishmentType.IP_MUTE, false, silent);
                case "unipmute" -> removeIpPunishment(sender, commandArgs, PunishmentType.IP_MUTE, "/unipmute <player|IP> [-s]", silent);
                case "warn" -> warn(sender, commandArgs, false, silent);
                case "tempwarn" -> warn(sender, commandArgs, true, silent);
                case "unwarn" -> unwarn(sender, commandArgs, silent);
                case "kick" -> kick(sender, commandArgs, silent);
                case "kickall" -> kickAll(sender, commandArgs, silent);
                case "check" -> check(sender, commandArgs);
                case "history" -> history(sender, commandArgs);
                case "iphistory" -> ipHistory(sender, commandArgs);
                case "dupeip" -> dupeIp(sender, commandArgs);
                case "wipe" -> wipe(sender, commandArgs, silent);
                case "badbans" -> badbansAdmin(sender, commandArgs, silent);
                default -> sender.sendMessage("Unknown BadBans command.");
            }
        } catch (IllegalArgumentException ex) {
            sender.sendMessage(TextFormatter.colorize("&c" + ex.getMessage()));
        } catch (Exception ex) {
            // Falls back to toString when the message is null, because Map.of rejects null values
            // and would otherwise throw while reporting the error.
            sender.sendMessage(configManager().getFormattedMessage("error", Map.of("error", ex.getMessage() == null ? ex.toString() : ex.getMessage())));
        }
    }

    @Override
    public String permission() {
        // Each commandName has its own node, for example "badbans.command.tempban".
        return "badbans.command." + commandName;
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        // last is the token currently being typed; with no arguments at all it is treated as an
        // empty prefix.
        String last = args.length == 0 ? "" : args[args.length - 1];
        // Any token starting with "-" is offered only -s, whatever its position.
        if (last.startsWith("-")) return filterByPrefix(List.of("-s"), last);

        // For /badbans the first token picks the subcommand; rollback then takes a staff name from
        // the online players and an optional duration.
        if (commandName.equals("badbans")) {
            if (args.length <= 1) return filterByPrefix(List.of("reload", "rollback"), args.length == 0 ? "" : args[0]);
            if (args.length == 2 && args[0].equalsIgnoreCase("rollback")) return filterByPrefix(onlinePlayerNames(), args[1]);
            if (args.length == 3 && args[0].equalsIgnoreCase("rollback")) return filterByPrefix(durationSuggestions(), args[2]);
            return filterByPrefix(List.of("-s"), last);
        }

        // Commands that target a player complete their first argument with online names.
        if (takesPlayer(commandName) && args.length <= 1) {
            return filterByPrefix(onlinePlayerNames(), args.length == 0 ? "" : args[0]);
        }

        // The second argument of duration-taking commands gets durations plus -s, since the flag
        // may follow the player directly; typing "1" yields "10m", "1h", "12h" and "1d".
        if (args.length == 2 && takesDuration(commandName)) {
            List<String> out = new ArrayList<>(durationSuggestions());
            out.add("-s");
            return filterByPrefix(out, args[1]);
        }

        // Warning ids cannot be listed here, so unwarn only offers "all" besides the flag.
        if (args.length == 2 && commandName.equals("unwarn")) return filterByPrefix(List.of("all", "-s"), args[1]);

        // Every later position of a flag-taking command only completes to -s.
        if (takesSilentFlag(commandName)) return filterByPrefix(List.of("-s"), last);

        return List.of();
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        // Sorted case-insensitively so that, for example, "alex" comes before "Bob" regardless of
        // capitalization.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> durationSuggestions() {
        return List.of("10m", "30m", "1h", "6h", "12h", "1d", "7d", "30d", "perm");
    }

    /**
     * kickall and badbans are absent: kickall has no target argument and badbans is completed by
     * its own branch in suggest.
     */
    private boolean takesPlayer(String commandName) {
        return List.of(
                "ban", "ipban", "tempban", "tempipban",
                "mute", "tempmute", "unmute", "ipmute", "unipmute",
                "warn", "tempwarn", "unwarn",
                "kick", "check", "history", "iphistory", "dupeip", "wipe",
                "unban", "unbanip"
        ).contains(commandName);
    }

    /**
     * The permanent variants are included because their second argument may still be an optional
     * duration.
     */
    private boolean takesDuration(String commandName) {
        return List.of("ban", "ipban", "mute", "ipmute", "tempban", "tempipban", "tempmute", "tempwarn").contains(commandName);
    }

    /**
     * check, history, iphistory and dupeip are absent because their handlers never read the silent
     * flag.
     */
    private boolean takesSilentFlag(String commandName) {
        return List.of(
                "ban", "ipban", "tempban", "tempipban",
                "unban", "unbanip",
                "mute", "tempmute", "unmute", "ipmute", "unipmute",
                "warn", "tempwarn", "unwarn",
                "kick", "kickall", "wipe", "badbans"
        ).contains(commandName);
    }

    /**
     * Temporary variants need a player and a time, permanent ones only a player; execute sends
     * only BAN and MUTE here, which is why the usage label is chosen from those two.
     */
    private void punish(CommandSender sender, String[] args, PunishmentType type, boolean temp, boolean silent) {
        if (args.length < (temp ? 2 : 1)) {
            String command = type == PunishmentType.BAN ? (temp ? "/tempban" : "/ban") : (temp ? "/tempmute" : "/mute");
            sendUsage(sender, temp ? command + " <player> <time> [reason] [-s]" : command + " <player> [time] [reason] [-s]");
            return;
        }
        // Parsed before any lookup so an invalid temporary duration throws and aborts the command
        // without contacting the punishment service.
        PunishOptions options = parseTimedArgs(args, temp);
        // resolveTarget only reads online state; an offline name goes on with a null UUID and IP,
        // and lookup failures such as "unknown-player:" errors are rendered by sendError.
        PlayerBan target = resolveTarget(args[0]);
        Actor actor = actorOf(sender);
        // The success callback runs on the main thread and only when the result reports success;
        // for bans it kicks the player if online, using the same now for the date and for the
        // expiry calculation.
        handleResult(sender, plugin.getPunishments().punish(type, target, options.duration(), options.reason(), actor), result -> {
            if (type == PunishmentType.BAN) {
                // Looked up again by the exact typed name, so a player who is online but was typed
                // with different casing is not kicked here.
                Player online = Bukkit.getPlayerExact(args[0]);
                if (online != null) {
                    long now = System.currentTimeMillis();
                    long expires = DurationParser.expiryFrom(options.duration(), now);
                    online.kickPlayer(TextFormatter.applyPlaceholdersColored(configManager().getMessage("ban-message"), punishmentPlaceholders(result.getTarget(), PunishmentType.BAN.displayName(), options.reason(), actor.getName(), result.getId(), now, expires)));
                }
                // temporary is true only when a non-zero duration was given; fromWarns is false to
                // set this path apart from the warning auto-ban.
                autoWipeAfterBan(sender, result.getTarget(), actor, !options.duration().isZero(), false);
            }
        }, silent, type == PunishmentType.WARN ? "broadcast-warn-created" : "broadcast-punishment-created", actor);
    }

    /**
     * Like punish, but the target may be an IP literal; the IP_MUTE usage always shows the plain
     * /ipmute name.
     */
    private void punishIp(CommandSender sender, String[] args, PunishmentType type, boolean temp, boolean silent) {
        if (args.length < (temp ? 2 : 1)) {
            String command = switch (type) {
                case IP_BAN -> temp ? "/tempipban" : "/ipban";
                case IP_MUTE -> "/ipmute";
                default -> "/" + type.displayName();
            };
            sendUsage(sender, temp ? command + " <player|IP> <time> [reason] [-s]" : command + " <player|IP> [time] [reason] [-s]");
            return;
        }
        PunishOptions options = parseTimedArgs(args, temp);
        // A valid IP literal becomes an IP-only target, anything else is resolved as a player
        // name.
        PlayerBan target = resolveTargetOrIp(args[0]);
        Actor actor = actorOf(sender);
        handleResult(sender, plugin.getPunishments().punishIp(type, target, options.duration(), options.reason(), actor), result -> {
            // Every online player whose address matches the banned IP is kicked; both sides pass
            // through IpAddresses.normalize so they are compared in the same form, and a player
            // without an address is compared as "".
            if (type == PunishmentType.IP_BAN) {
                // The result's target is used as the banned IP, so a ban given by player name
                // matches on the IP the service reports rather than on the typed name.
                String bannedIp = result.getTarget();
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (IpAddresses.normalize(online.getAddress() == null ? "" : online.getAddress().getAddress().getHostAddress()).equals(IpAddresses.normalize(bannedIp))) {
                        long now = System.currentTimeMillis();
                        long expires = DurationParser.expiryFrom(options.duration(), now);
                        online.kickPlayer(TextFormatter.applyPlaceholdersColored(configManager().getMessage("ipban-message"), punishmentPlaceholders(result.getTarget(), PunishmentType.IP_BAN.displayName(), options.reason(), actor.getName(), result.getId(), now, expires)));
                    }
                }
            }
        }, silent, "broadcast-punishment-created", actor);
    }

    /**
     * The usage for /warn shows no time, yet parseTimedArgs still takes the second word as a
     * duration when it parses as one.
     */
    private void warn(CommandSender sender, String[] args, boolean temp, boolean silent) {
        if (args.length < (temp ? 2 : 1)) {
            sendUsage(sender, temp ? "/tempwarn <player> <time> [reason] [-s]" : "/warn <player> [reason] [-s]");
            return;
        }
        PunishOptions options = parseTimedArgs(args, temp);
        PlayerBan target = resolveTarget(args[0]);
        Actor actor = actorOf(sender);
        // On success the service is asked whether this warning triggers an automatic ban; the
        // original target object is reused for that check.
        handleResult(sender, plugin.getPunishments().punish(PunishmentType.WARN, target, options.duration(), options.reason(), actor), result -> warnAutoBan(sender, target, actor, silent), silent, "broadcast-warn-created", actor);
    }

    private void removePunishment(CommandSender sender, String[] args, PunishmentType type, String usage, boolean silent) {
        if (args.length < 1) {
            sendUsage(sender, usage);
            return;
        }
        Actor actor = actorOf(sender);
        // Removal has no success callback, so only the reply, sound and
        // "broadcast-punishment-removed" broadcast follow.
        handleResult(sender, plugin.getPunishments().removePunishment(type, resolveTarget(args[0]), actor), null, silent, "broadcast-punishment-removed", actor);
    }

    private void removeIpPunishment(CommandSender sender, String[] args, PunishmentType type, String usage, boolean silent) {
        if (args.length < 1) {
            sendUsage(sender, usage);
            return;
        }
        Actor actor = actorOf(sender);
        // The target may be an IP literal, in which case no player lookup happens at all.
        handleResult(sender, plugin.getPunishments().removeIpPunishment(type, resolveTargetOrIp(args[0]), actor), null, silent, "broadcast-punishment-removed", actor);
    }

    private void unwarn(CommandSender sender, String[] args, boolean silent) {
        if (args.length < 1) {
            sendUsage(sender, "/unwarn <player> [id|all] [-s]");
            return;
        }
        // Without a second argument idOrAll defaults to "all"; any other word is passed to the
        // service unchanged for it to interpret.
        String idOrAll = args.length >= 2 ? args[1] : "all";
        Actor actor = actorOf(sender);
        handleResult(sender, plugin.getPunishments().unwarn(resolveTarget(args[0]), idOrAll, actor), null, silent, "broadcast-unwarned", actor);
    }

    /**
     * Only online players can be kicked; an offline name gets the unknown-player message and
     * nothing is recorded.
     */
    private void kick(CommandSender sender, String[] args, boolean silent) {
        if (args.length < 1) {
            sendUsage(sender, "/kick <player> [reason] [-s]");
            return;
        }
        Player online = Bukkit.getPlayerExact(args[0]);
        if (online == null) {
            sender.sendMessage(configManager().getFormattedMessage("unknown-player", Map.of("player", args[0])));
            return;
        }
        Actor actor = actorOf(sender);
        String reason = TextFormatter.joinArgs(args, 1, configManager().getSettings().getPunishments().getDefaultReason());
        PlayerBan target = resolveTarget(online.getName());
        // The kick is recorded without waiting for the returned result, and the player is
        // disconnected right after.
        plugin.getPunishments().recordKick(target, reason, actor);
        online.kickPlayer(TextFormatter.applyPlaceholdersColored(configManager().getMessage("kick-message"), Map.of("reason", reason)));
        sender.sendMessage(configManager().getFormattedMessage("kicked", Map.of("target", online.getName())));
        playPunishSound(sender);
        // Map.of rejects nulls, so id is filled with "" and count is fixed at "1" for a single
        // kick.
        broadcast(sender, silent, "broadcast-kicked", Map.of(
                "target", online.getName(),
                "type", PunishmentType.KICK.displayName(),
                "reason", reason,
                "id", "",
                "count", "1",
                "actor", actor.getName()
        ));
    }

    /**
     * The reason starts at argument 0 because kickall takes no target.
     */
    private void kickAll(CommandSender sender, String[] args, boolean silent) {
        Actor actor = actorOf(sender);
        String reason = TextFormatter.joinArgs(args, 0, configManager().getSettings().getPunishments().getDefaultReason());
        // Online players are copied into a snapshot first, so kicking them in the loop below does
        // not change the collection being iterated and count matches the players actually kicked.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        int count = players.size();
        // The reply and broadcast go out before the kicks, while the players are still connected
        // to receive the broadcast.
        sender.sendMessage(TextFormatter.colorize("&aKicked &f" + count + "&a players."));
        playPunishSound(sender);
        broadcast(sender, silent, "broadcast-kickall", Map.of(
                "target", "all",
                "type", PunishmentType.KICK.displayName(),
                "reason", reason,
                "id", "",
                "count", Integer.toString(count),
                "actor", actor.getName()
        ));
        for (Player online : players) {
            PlayerBan target = resolveTarget(online.getName());
            plugin.getPunishments().recordKick(target, reason, actor);
            online.kickPlayer(TextFormatter.applyPlaceholdersColored(configManager().getMessage("kickall-message"), Map.of("reason", reason)));
        }
    }

    /**
     * Shows only records in force right now; listPunishments drops the rest.
     */
    private void check(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/check <player>");
            return;
        }
        listPunishments(sender, plugin.getPunishments().getActivePunishments(resolveTarget(args[0])), "Active punishments for " + args[0], true);
    }

    private void history(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/history <player>");
            return;
        }
        // Uses the same listing as check but with inForceOnly false, so expired and removed
        // records are listed too.
        listPunishments(sender, plugin.getPunishments().getHistory(resolveTarget(args[0]), 30), "History for " + args[0], false);
    }

    private void ipHistory(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/iphistory <player|IP>");
            return;
        }
        // The future completes off the main thread, so the result is handed to runTask before any
        // message is sent.
        plugin.getPunishments().getIpHistory(resolveTargetOrIp(args[0]), 50).whenComplete((entries, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (err != null) {
                sendError(sender, err);
                return;
            }
            if (entries.isEmpty()) {
                sender.sendMessage(configManager().getPrefixedMessage("no-results"));
                return;
            }
            sender.sendMessage(TextFormatter.colorize("&8&m----------------&r &cBadBans &8&m----------------"));
            sender.sendMessage(TextFormatter.colorize("&7IP history for &f" + args[0]));
            for (IpHistoryEntry entry : entries) {
                // One line per entry showing name, UUID, IP, last-seen time and count.
                sender.sendMessage(TextFormatter.colorize("&8- &f" + entry.getName() + " &7(" + entry.getUuid() + ") &c" + entry.getIp() + " &7last: &f" + TextFormatter.formatDateTime(entry.getLastSeen()) + " &7count: &f" + entry.getCount()));
            }
        }));
    }

    private void dupeIp(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendUsage(sender, "/dupeip <player|IP>");
            return;
        }
        // Results are shown with a header counting how many listed accounts are online, then one
        // templated line per account.
        plugin.getPunishments().getDupeIps(resolveTargetOrIp(args[0]), 80).whenComplete((entries, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (err != null) {
                sendError(sender, err);
                return;
            }
            if (entries.isEmpty()) {
                sender.sendMessage(configManager().getPrefixedMessage("no-results"));
                return;
            }
            // An account counts as online when a player with that exact name is connected right
            // now.
            int onlineCount = 0;
            for (DupeEntry entry : entries) {
                if (Bukkit.getPlayerExact(entry.getEntry().getName()) != null) onlineCount++;
            }
            sender.sendMessage(TextFormatter.applyPlaceholdersColored(configManager().getMessage("dupeip-header"),
                    Map.of("target", args[0], "online", Integer.toString(onlineCount), "total", Integer.toString(entries.size()))));
            sender.sendMessage(TextFormatter.colorize(configManager().getMessage("dupeip-legend")));
            for (DupeEntry entry : entries) {
                // The line template comes from dupeEntryMessage, which ranks active punishments
                // above online state.
                sender.sendMessage(TextFormatter.applyPlaceholdersColored(dupeEntryMessage(entry),
                        Map.of(
                                "name", entry.getEntry().getName(),
                                "ip", entry.getEntry().getIp(),
                                "last", TextFormatter.formatDateTime(entry.getEntry().getLastSeen()),
                                "count", Integer.toString(entry.getEntry().getCount())
                        )));
            }
        }));
    }

    /**
     * Deletion is delegated to the player wiper; the reply and broadcast share the same cleanup
     * placeholders.
     */
    private void wipe(CommandSender sender, String[] args, boolean silent) {
        if (args.length < 1) {
            sendUsage(sender, "/wipe <player> [-s]");
            return;
        }
        Actor actor = actorOf(sender);
        plugin.getPlayerWiper().wipe(args[0], actor).whenComplete((result, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (err != null) {
                sendError(sender, err);
                return;
            }
            Map<String, String> placeholders = cleanupPlaceholders(result, actor);
            sender.sendMessage(configManager().getFormattedMessage("wipe-complete", placeholders));
            playPunishSound(sender);
            broadcast(sender, silent, "broadcast-wiped", placeholders);
        }));
    }

    /**
     * Without arguments prints the version and multi-server mode; reload and rollback each check
     * their own permission node beyond the one for the command.
     */
    private void badbansAdmin(CommandSender sender, String[] args, boolean silent) {
        if (args.length == 0) {
            sender.sendMessage(TextFormatter.colorize("&cBadBans &7v" + plugin.getPluginMeta().getVersion() + " &8| &7multi-server: &f" + plugin.isMultiServer()));
            sender.sendMessage(TextFormatter.colorize("&7Use: &f/badbans reload &7or &f/badbans rollback <staff> [time] [-s]"));
            return;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("badbans.command.badbans.reload")) {
                sender.sendMessage(configManager().getPrefixedMessage("no-permission"));
                return;
            }
            // Settings are reloaded synchronously before the confirmation is sent.
            plugin.reloadSettings();
            sender.sendMessage(configManager().getPrefixedMessage("reloaded"));
            return;
        }
        if (args[0].equalsIgnoreCase("rollback")) {
            if (!sender.hasPermission("badbans.command.badbans.rollback")) {
                sender.sendMessage(configManager().getPrefixedMessage("no-permission"));
                return;
            }
            if (args.length < 2) {
                sendUsage(sender, "/badbans rollback <staff> [time] [-s]");
                return;
            }
            // since stays 0L when no time is given; with a time it is now minus the duration, so a
            // one-hour duration at now = 10,000,000 ms gives 6,400,000.
            long since = 0L;
            if (args.length >= 3) {
                Optional<Duration> duration = DurationParser.parse(args[2]);
                // A zero duration is rejected as well as an unparsable one.
                if (duration.isEmpty() || duration.get().isZero()) {
                    sendUsage(sender, "/badbans rollback <staff> [time] [-s]");
                    return;
                }
                since = System.currentTimeMillis() - duration.get().toMillis();
            }
            Actor actor = actorOf(sender);
            // args[1] is the staff name and is passed as typed, without resolving a player.
            handleResult(sender, plugin.getPunishments().rollback(args[1], since, actor), null, silent, "broadcast-rollback", actor);
            return;
        }
        sendUsage(sender, "/badbans <reload|rollback>");
    }

    /**
     * Temporary actions require a positive duration in args[1] and the reason starts at args[2];
     * otherwise args[1] is used as a duration only if it parses, so in "/ban Steve griefing" an
     * unparsable "griefing" leaves the duration ZERO and becomes the reason.
     */
    private PunishOptions parseTimedArgs(String[] args, boolean temp) {
        Duration duration = Duration.ZERO;
        int reasonStart;
        if (temp) {
            Optional<Duration> parsed = args.length >= 2 ? DurationParser.parse(args[1]) : Optional.empty();
            if (parsed.isEmpty() || parsed.get().isZero() || parsed.get().isNegative()) {
                throw new IllegalArgumentException("Invalid or missing temporary duration.");
            }
            duration = parsed.get();
            reasonStart = 2;
        } else {
            Optional<Duration> parsed = args.length >= 2 ? DurationParser.parse(args[1]) : Optional.empty();
            if (parsed.isPresent()) {
                duration = parsed.get();
                reasonStart = 2;
            } else {
                reasonStart = 1;
            }
        }
        // The configured default reason is handed to joinArgs for the case where no reason words
        // follow.
        String reason = TextFormatter.joinArgs(args, reasonStart, configManager().getSettings().getPunishments().getDefaultReason());
        return new PunishOptions(duration, reason);
    }

    /**
     * Builds a target from live server state only; an offline name is used as both lookup key and
     * display name, with a null UUID and IP.
     */
    private PlayerBan resolveTarget(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online == null) return PlayerBan.of(name, null, name, null);
        // getAddress can be null, in which case the target carries no IP.
        String ip = online.getAddress() == null ? null : online.getAddress().getAddress().getHostAddress();
        return PlayerBan.of(name, online.getUniqueId(), online.getName(), ip);
    }

    private PlayerBan resolveTargetOrIp(String value) {
        // The IP check comes first so a value that is a valid IP is never treated as a player
        // name.
        if (IpAddresses.isIpAddress(value)) return PlayerBan.ofIp(value);
        return resolveTarget(value);
    }

    /**
     * Any sender that is not a player, such as the console, becomes Actor.console().
     */
    private Actor actorOf(CommandSender sender) {
        if (sender instanceof Player player) return new Actor(player.getUniqueId(), player.getName());
        return Actor.console();
    }

    /**
     * Shared completion path: once the future completes, work moves to the main thread; on failure
     * sendError reports it, otherwise onSuccess (if given and successful) runs before the reply
     * keyed by result.getMessageKey().
     */
    private void handleResult(CommandSender sender, CompletableFuture<ActionResult> future, Consumer<ActionResult> onSuccess, boolean silent, String broadcastKey, Actor actor) {
        future.whenComplete((result, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (err != null) {
                sendError(sender, err);
                return;
            }
            // result is only read once err is null, so a successful completion must carry a
            // non-null result.
            if (onSuccess != null && result.isSuccess()) onSuccess.accept(result);
            Map<String, String> placeholders = resultPlaceholders(result, actor);
            sender.sendMessage(configManager().getFormattedMessage(result.getMessageKey(), placeholders));
            if (result.isSuccess()) {
                playPunishSound(sender);
            }
            // Broadcasts happen only on success, and a null or blank key skips them.
            if (result.isSuccess() && broadcastKey != null && !broadcastKey.isBlank()) {
                broadcast(sender, silent, broadcastKey, placeholders);
            }
        }));
    }

    /**
     * Only player senders hear a sound; a blank configured name falls back to the experience-orb
     * pickup sound, and an unresolved name is logged and skipped.
     */
    private void playPunishSound(CommandSender sender) {
        if (!(sender instanceof Player player)) return;
        SoundConfig config = configManager().getSettings().getSounds().getPunishmentSuccess();
        if (!config.isEnabled()) return;
        String soundName = config.getSound() == null || config.getSound().isBlank() ? "entity.experience_orb.pickup" : config.getSound();
        Optional<Sound> sound = findSound(soundName);
        if (sound.isEmpty()) {
            plugin.getLogger().warning("Invalid sounds.punishment-success.sound value: " + soundName);
            return;
        }
        player.playSound(player.getLocation(), sound.get(), config.getVolume(), config.getPitch());
    }

    /**
     * Tries two spellings: first as a registry key, then as an enum-style name compared against
     * every key with dots turned into underscores and uppercased, so
     * "ENTITY_EXPERIENCE_ORB_PICKUP" matches the key "entity.experience_orb.pickup".
     */
    private Optional<Sound> findSound(String configName) {
        if (configName == null || configName.isBlank()) return Optional.empty();
        String cleaned = configName.trim();
        Sound registrySound = lookupSound(cleaned);
        if (registrySound != null) return Optional.of(registrySound);
        String enumStyle = cleaned.toUpperCase(Locale.ROOT);
        // The fallback scans the whole sound registry and compares only the key part, ignoring the
        // namespace.
        return Registry.SOUNDS.stream()
                .filter(sound -> {
                    NamespacedKey key = Registry.SOUNDS.getKey(sound);
                    return key != null && key.getKey().replace('.', '_').toUpperCase(Locale.ROOT).equals(enumStyle);
                })
                .findFirst();
    }

    /**
     * Names without a namespace are given "minecraft:"; NamespacedKey.fromString returns null for
     * malformed input and Registry.get returns null for unknown keys.
     */
    private Sound lookupSound(String configName) {
        String normalized = configName.toLowerCase(Locale.ROOT);
        String namespaced = normalized.contains(":") ? normalized : "minecraft:" + normalized;
        NamespacedKey key = NamespacedKey.fromString(namespaced);
        return key == null ? null : Registry.SOUNDS.get(key);
    }

    /**
     * An empty Optional means no automatic ban was created; otherwise the ban is applied on the
     * main thread with kick, reply, broadcast and optional auto-wipe.
     */
    private void warnAutoBan(CommandSender sender, PlayerBan target, Actor actor, boolean silent) {
        plugin.getPunishments().checkWarnAutoBan(target, actor).whenComplete((record, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (err != null) {
                // Failures are only logged here, because the warning itself has already been
                // confirmed to the sender.
                plugin.getLogger().warning("Auto-ban after warning failed: " + err.getMessage());
                return;
            }
            if (record.isEmpty()) return;
            PunishmentRecord ban = record.get();
            Map<String, String> placeholders = recordPlaceholders(ban);
            Player online = ban.getTargetName() == null ? null : Bukkit.getPlayerExact(ban.getTargetName());
            if (online != null) online.kickPlayer(TextFormatter.applyPlaceholdersColored(configManager().getMessage("ban-message"), placeholders));
            sender.sendMessage(configManager().getFormattedMessage("warning-auto-ban-triggered", placeholders));
            broadcast(sender, silent, "broadcast-warning-auto-ban", placeholders);
            // temporary is true only when the record's expiresAt is positive; fromWarns is true
            // for this path.
            autoWipeAfterBan(sender, ban.getTargetName(), actor, ban.getExpiresAt() > 0, true);
        }));
    }

    /**
     * Does nothing unless auto-wipe on ban is enabled and a non-blank name is known; the result is
     * reported only to the sender, not broadcast.
     */
    private void autoWipeAfterBan(CommandSender sender, String targetName, Actor actor, boolean temporary, boolean fromWarns) {
        if (!configManager().getSettings().getWipe().getAutoWipeOnBan().isEnabled()) return;
        if (targetName == null || targetName.isBlank()) return;
        plugin.getPlayerWiper().autoWipe(targetName, actor).whenComplete((result, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (err != null) {
                plugin.getLogger().warning("Auto-wipe after ban failed for " + targetName + ": " + err.getMessage());
                return;
            }
            sender.sendMessage(configManager().getFormattedMessage("auto-wipe-complete", cleanupPlaceholders(result, actor)));
        }));
    }

    /**
     * Built in a HashMap with explicit defaults for each null argument; "staff" and "actor" always
     * carry the same value, and "expires_in" is measured from now while "duration" is measured
     * from createdAt.
     */
    private Map<String, String> punishmentPlaceholders(String targetName, String type, String reason, String staff, String id, long createdAt, long expiresAt) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("server", configManager().getMessage("server-name"));
        placeholders.put("appeal", configManager().getMessage("appeal-url"));
        placeholders.put("target", targetName == null ? "unknown" : targetName);
        placeholders.put("type", type == null ? "punishment" : type);
        placeholders.put("reason", reason == null ? configManager().getSettings().getPunishments().getDefaultReason() : reason);
        placeholders.put("staff", staff == null ? "Console" : staff);
        placeholders.put("actor", staff == null ? "Console" : staff);
        placeholders.put("id", id == null ? "unknown" : id);
        placeholders.put("date", TextFormatter.formatDate(createdAt));
        placeholders.put("expires", TextFormatter.formatDateTime(expiresAt));
        placeholders.put("expires_in", TextFormatter.formatRemaining(expiresAt, System.currentTimeMillis()));
        placeholders.put("duration", TextFormatter.formatRemaining(expiresAt, createdAt));
        return placeholders;
    }

    private Map<String, String> recordPlaceholders(PunishmentRecord record) {
        // Takes the display target from targetOf, so IP-only and UUID-only records still get a
        // readable target.
        return punishmentPlaceholders(targetOf(record), record.getType().displayName(), record.getReason(), record.getStaffName(), record.getShortId(), record.getCreatedAt(), record.getExpiresAt());
    }

    /**
     * Map.of rejects null values, so the player name and UUID in the result must be non-null or
     * building the map throws.
     */
    private Map<String, String> cleanupPlaceholders(PlayerCleanupResult result, Actor actor) {
        return Map.of(
                "target", result.getPlayerName(),
                "player", result.getPlayerName(),
                "uuid", result.getUuid().toString(),
                "files", Integer.toString(result.getDeletedFiles()),
                "failed", Integer.toString(result.getFailedFiles()),
                "data", Integer.toString(result.getBadBansRowsDeleted()),
                "rank_commands", Integer.toString(result.getRankCommandsExecuted()),
                "online", result.isWasOnline() ? "yes" : "no",
                "staff", actor.getName(),
                "actor", actor.getName()
        );
    }

    /**
     * Nullable result fields are replaced with "" because Map.of rejects nulls.
     */
    private Map<String, String> resultPlaceholders(ActionResult result, Actor actor) {
        return Map.of(
                "target", result.getTarget() == null ? "" : result.getTarget(),
                "type", result.getType() == null ? "" : result.getType(),
                "id", result.getId() == null ? "" : result.getId(),
                "count", Integer.toString(result.getCount()),
                "staff", actor.getName(),
                "actor", actor.getName()
        );
    }

    private void broadcast(CommandSender sender, boolean forceSilent, String key, Map<String, String> placeholders) {
        // Without -s the broadcast still stays staff-only when public broadcasts are turned off.
        boolean silent = forceSilent || !configManager().getSettings().getPunishments().isPublicBroadcast();
        // Silent messages get the silent prefix between the normal prefix and the keyed message.
        String message = configManager().getMessage("prefix") + (silent ? configManager().getMessage("silent-prefix") : "") + configManager().getMessage(key);
        message = TextFormatter.applyPlaceholdersColored(message, placeholders);
        // The console always receives the message; silent ones reach only players holding
        // SILENT_PERMISSION, public ones reach every online player.
        if (silent) {
            Bukkit.getConsoleSender().sendMessage(message);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission(SILENT_PERMISSION)) player.sendMessage(message);
            }
        } else {
            Bukkit.getConsoleSender().sendMessage(message);
            for (Player player : Bukkit.getOnlinePlayers()) player.sendMessage(message);
        }
    }

    /**
     * Picks one template by priority: IP ban, then ban, then either mute type, then online, then
     * offline; an account with several active punishments shows only the highest.
     */
    private String dupeEntryMessage(DupeEntry entry) {
        if (entry.hasActive(PunishmentType.IP_BAN)) return configManager().getMessage("dupeip-entry-ipbanned");
        if (entry.hasActive(PunishmentType.BAN)) return configManager().getMessage("dupeip-entry-banned");
        if (entry.hasActive(PunishmentType.MUTE) || entry.hasActive(PunishmentType.IP_MUTE)) return configManager().getMessage("dupeip-entry-muted");
        if (Bukkit.getPlayerExact(entry.getEntry().getName()) != null) return configManager().getMessage("dupeip-entry-online");
        return configManager().getMessage("dupeip-entry-offline");
    }

    /**
     * Renders a record list on the main thread; with inForceOnly set, records not in force at the
     * same now used for status are skipped.
     */
    private void listPunishments(CommandSender sender, CompletableFuture<List<PunishmentRecord>> future, String title, boolean inForceOnly) {
        future.whenComplete((records, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (err != null) {
                sendError(sender, err);
                return;
            }
            if (records.isEmpty()) {
                sender.sendMessage(configManager().getPrefixedMessage("no-results"));
                return;
            }
            long now = System.currentTimeMillis();
            sender.sendMessage(TextFormatter.colorize("&8&m----------------&r &cBadBans &8&m----------------"));
            sender.sendMessage(TextFormatter.colorize("&7" + title));
            for (PunishmentRecord record : records) {
                if (inForceOnly && !record.isInForceAt(now)) continue;
                sender.sendMessage(TextFormatter.colorize("&8- &f" + record.getShortId() + " &c" + record.getType().displayName() + " &7" + TextFormatter.statusOf(record, now) + " &7target: &f" + targetOf(record) + " &7staff: &f" + record.getStaffName()));
                sender.sendMessage(TextFormatter.colorize("  &7reason: &f" + record.getReason() + " &7expires: &f" + TextFormatter.formatDateTime(record.getExpiresAt())));
            }
        }));
    }

    /**
     * Prefers a non-blank name, then a non-blank IP, then the UUID, and only returns "unknown"
     * when all three are missing.
     */
    private String targetOf(PunishmentRecord record) {
        if (record.getTargetName() != null && !record.getTargetName().isBlank()) return record.getTargetName();
        if (record.getTargetIp() != null && !record.getTargetIp().isBlank()) return record.getTargetIp();
        return record.getTargetUuid() == null ? "unknown" : record.getTargetUuid().toString();
    }

    private void sendError(CommandSender sender, Throwable error) {
        // Unwraps one level of cause, since a failure observed through a dependent stage usually
        // arrives wrapped in a CompletionException.
        Throwable cause = error.getCause() == null ? error : error.getCause();
        String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        // Service errors encoded as "unknown-player:<name>" or "unknown-ip:<target>" are mapped to
        // their own messages, so "unknown-player:Steve" fills the player placeholder with "Steve".
        if (message.startsWith("unknown-player:")) {
            sender.sendMessage(configManager().getFormattedMessage("unknown-player", Map.of("player", message.substring("unknown-player:".length()))));
        } else if (message.startsWith("unknown-ip:")) {
            sender.sendMessage(configManager().getFormattedMessage("unknown-ip", Map.of("target", message.substring("unknown-ip:".length()))));
        } else {
            sender.sendMessage(configManager().getFormattedMessage("error", Map.of("error", message)));
        }
    }

    private void sendUsage(CommandSender sender, String usage) {
        sender.sendMessage(configManager().getFormattedMessage("usage", Map.of("usage", usage)));
    }

    private ConfigManager configManager() {
        return plugin.getConfigManager();
    }

    /**
     * Matching ignores case but returns suggestions in their original casing, so "st" matches
     * "Steve"; a null input matches everything.
     */
    private Collection<String> filterByPrefix(List<String> suggestions, String input) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String suggestion : suggestions) {
            if (suggestion.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(suggestion);
        }
        return out;
    }

    // A trailing -s marks the action as silent and is stripped from the arguments.
    private CommandArgs parseArgs(String[] args) {
        if (args.length > 0 && args[args.length - 1].equalsIgnoreCase("-s")) {
            return new CommandArgs(Arrays.copyOf(args, args.length - 1), true);
        }
        return new CommandArgs(args, false);
    }

    /**
     * The arguments after the trailing -s has been removed, together with whether it was present.
     */
    private record CommandArgs(String[] values, boolean silent) {
    }

    /**
     * The parsed duration, which stays ZERO when none was given, and the reason text.
     */
    private record PunishOptions(Duration duration, String reason) {
    }
}

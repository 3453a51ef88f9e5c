/*
 * Turns Bukkit command calls into punishment, kick, lookup, wipe and admin actions, with one
 * instance per registered command, picked by the lower-cased name given to the constructor.
 * onCommand strips a trailing -s flag and routes to a handler. Most handlers check the argument
 * count, build a TargetInput and a StaffActor, and call the punishment or wipe service, which
 * returns a CompletableFuture. Each completion callback is moved back onto the server scheduler
 * with runTask, and only there does it send messages, play sounds, kick players and broadcast. Tab
 * completion branches on the same command name, so its lists must match the dispatch switch.
 */
package it.bad0320.badbans.command;

import it.bad0320.badbans.BadBansPlugin;
import it.bad0320.badbans.config.BadBansSettings;
import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.model.DupeIpEntry;
import it.bad0320.badbans.model.IpHistoryEntry;
import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.model.PunishmentType;
import it.bad0320.badbans.model.StaffActor;
import it.bad0320.badbans.model.TargetInput;
import it.bad0320.badbans.service.OperationResult;
import it.bad0320.badbans.service.WipeResult;
import it.bad0320.badbans.util.DurationParser;
import it.bad0320.badbans.util.IpUtil;
import it.bad0320.badbans.util.Text;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class BadBansCommand implements CommandExecutor, TabCompleter {
    /**
     * Players holding this permission still see broadcasts that went out silently, either because
     * -s was used or because broadcasting is turned off in the settings.
     */
    private static final String SILENT_NOTIFY_PERMISSION = "badbans.notify.silent";

    private final BadBansPlugin plugin;
    /**
     * Stored lower-cased so the dispatch switch and the tab-completion lists can match it with
     * plain case-sensitive string comparison.
     */
    private final String commandName;

    public BadBansCommand(BadBansPlugin plugin, String commandName) {
        this.plugin = plugin;
        this.commandName = commandName.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] rawArgs) {
        // The flag counts only as the last argument. For example, "/ban Steve 1d grief -s" becomes
        // args [Steve, 1d, grief] with silent true, while an -s in the middle stays in the args
        // and ends up in the reason text.
        CommandArgs commandArgs = stripSilent(rawArgs);
        String[] args = commandArgs.values();
        boolean silent = commandArgs.silent();

        try {
            // Each case must have a matching entry in the completion lists below. A name with no
            // case only gets the generic reply.
            switch (commandName) {
                case "ban" -> punishAccount(sender, args, PunishmentType.BAN, false, silent);
                case "tempban" -> punishAccount(sender, args, PunishmentType.BAN, true, silent);
                case "ipban" -> punishIp(sender, args, PunishmentType.IP_BAN, false, silent);
                case "tempipban" -> punishIp(sender, args, PunishmentType.IP_BAN, true, silent);
                case "unban" -> removeAccount(sender, args, PunishmentType.BAN, "/unban <player> [-s]", silent);
                case "unbanip" -> removeIp(sender, args, PunishmentType.IP_BAN, "/unbanip <player|IP> [-s]", silent);
                case "mute" -> punishAccount(sender, args, PunishmentType.MUTE, false, silent);
                case "tempmute" -> punishAccount(sender, args, PunishmentType.MUTE, true, silent);
                case "unmute" -> removeAccount(sender, args, PunishmentType.MUTE, "/unmute <player> [-s]", silent);
                case "ipmute" -> punishIp(sender, args, PunishmentType.IP_MUTE, false, silent);
                case "unipmute" -> removeIp(sender, args, PunishmentType.IP_MUTE, "/unipmute <player|IP> [-s]", silent);
                case "warn" -> warn(sender, args, false, silent);
                case "tempwarn" -> warn(sender, args, true, silent);
                case "unwarn" -> unwarn(sender, args, silent);
                case "kick" -> kick(sender, args, silent);
                case "kickall" -> kickAll(sender, args, silent);
                case "check" -> check(sender, args);
                case "history" -> history(sender, args);
                case "iphistory" -> ipHistory(sender, args);
                case "dupeip" -> dupeIp(sender, args);
                case "wipe" -> wipe(sender, args, silent);
                case "badbans" -> badbans(sender, args, silent);
                default -> sender.sendMessage("Unknown BadBans command.");
            }
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Text.color("&c" + exception.getMessage()));
        } catch (Exception exception) {
            // Uses toString when the exception has no message, so the "error" placeholder is never
            // filled with null.
            sender.sendMessage(config().message("error", Map.of("error", exception.getMessage() == null ? exception.toString() : exception.getMessage())));
        }
        // Always returns true, even on usage errors, so Bukkit never adds the plugin.yml usage
        // text to the plugin's own usage message.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The token being typed is the last argument, or empty when Bukkit passes no arguments at
        // all.
        String current = args.length == 0 ? "" : args[args.length - 1];
        // This check runs first, so a token starting with "-" only ever completes to the silent
        // flag, whatever the command or position.
        if (current.startsWith("-")) {
            return filter(List.of("-s"), current);
        }

        if (commandName.equals("badbans")) {
            // First position lists the subcommands. For rollback, the second position lists online
            // players as likely staff names and the third lists durations.
            if (args.length <= 1) {
                return filter(List.of("reload", "rollback"), args.length == 0 ? "" : args[0]);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("rollback")) {
                return filter(onlinePlayerNames(), args[1]);
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("rollback")) {
                return filter(timeSuggestions(), args[2]);
            }
            return filter(List.of("-s"), current);
        }

        // Runs only for the first argument. Later positions fall through to the duration, unwarn
        // and silent-flag branches.
        if (expectsPlayerAtFirstArgument(commandName) && args.length <= 1) {
            return filter(onlinePlayerNames(), args.length == 0 ? "" : args[0]);
        }

        // Duration hints are also offered for ban, mute, ipban and ipmute, because
        // parsePunishmentArgs accepts an optional duration in second place for those. -s is added
        // because it may come straight after the target.
        if (args.length == 2 && expectsDurationAtSecondArgument(commandName)) {
            List<String> suggestions = new ArrayList<>(timeSuggestions());
            suggestions.add("-s");
            return filter(suggestions, args[1]);
        }

        // Only the "all" keyword and the flag are suggested here, since warning ids are not known
        // at completion time.
        if (args.length == 2 && commandName.equals("unwarn")) {
            return filter(List.of("all", "-s"), args[1]);
        }

        if (supportsSilent(commandName)) {
            return filter(List.of("-s"), current);
        }

        return List.of();
    }

    private List<String> onlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        // Sorted case-insensitively so that names differing only in case stay together in the
        // suggestion list.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> timeSuggestions() {
        return List.of("10m", "30m", "1h", "6h", "12h", "1d", "7d", "30d", "perm");
    }

    /**
     * Membership list for first-argument player completion. A new command added to the switch must
     * also be added here to get name suggestions.
     */
    private boolean expectsPlayerAtFirstArgument(String command) {
        return List.of("ban", "ipban", "tempban", "tempipban", "mute", "tempmute", "unmute", "ipmute", "unipmute", "warn", "tempwarn", "unwarn", "kick", "check", "history", "iphistory", "dupeip", "wipe", "unban", "unbanip").contains(command);
    }

    private boolean expectsDurationAtSecondArgument(String command) {
        return List.of("ban", "ipban", "mute", "ipmute", "tempban", "tempipban", "tempmute", "tempwarn").contains(command);
    }

    /**
     * Commands whose later arguments complete to -s. check, history, iphistory and dupeip are left
     * out, and those handlers take no silent argument.
     */
    private boolean supportsSilent(String command) {
        return List.of("ban", "ipban", "tempban", "tempipban", "unban", "unbanip", "mute", "tempmute", "unmute", "ipmute", "unipmute", "warn", "tempwarn", "unwarn", "kick", "kickall", "wipe", "badbans").contains(command);
    }

    private void punishAccount(CommandSender sender, String[] args, PunishmentType type, boolean temporary, boolean silent) {
        // Temporary variants need both a target and a time, so they require two arguments.
        // Permanent variants need only the target.
        if (args.length < (temporary ? 2 : 1)) {
            // Only BAN and MUTE reach this method from the switch, so any type other than BAN gets
            // the mute command names in its usage text.
            String command = type == PunishmentType.BAN ? (temporary ? "/tempban" : "/ban") : (temporary ? "/tempmute" : "/mute");
            usage(sender, temporary ? command + " <player> <time> [reason] [-s]" : command + " <player> [time] [reason] [-s]");
            return;
        }
        // May throw IllegalArgumentException before any service call, which onCommand shows to the
        // sender as a plain red message.
        ParsedPunishment parsed = parsePunishmentArgs(args, temporary);
        TargetInput target = accountTarget(args[0]);
        StaffActor actor = staff(sender);
        CompletableFuture<OperationResult> future = plugin.punishmentService().createAccountPunishment(type, target, parsed.duration(), parsed.reason(), actor);
        // The success task runs on the main thread, and only when result.success() is true, before
        // the result message is sent.
        handleResult(sender, future, result -> {
            if (type == PunishmentType.BAN) {
                // Looks up the online player by the typed name, not by result.target(), so the
                // kick only happens when args[0] exactly matches an online player's name.
                Player online = Bukkit.getPlayerExact(args[0]);
                if (online != null) {
                    long now = System.currentTimeMillis();
                    // Creation and expiry times for the kick screen come from the same parsed
                    // duration and the local clock, not from the stored record.
                    long expires = DurationParser.toExpiryMillis(parsed.duration(), now);
                    online.kickPlayer(Text.apply(config().rawMessage("ban-message"), banPlaceholders(result.target(), PunishmentType.BAN.displayName(), parsed.reason(), actor.name(), result.id(), now, expires)));
                }
                // temporaryBan is true whenever the parsed duration is non-zero. A plain "/ban
                // Steve grief" keeps Duration.ZERO and passes false.
                triggerAutoWipeAfterBan(sender, result.target(), actor, !parsed.duration().isZero(), false);
            }
        }, silent, type == PunishmentType.WARN ? "broadcast-warn-created" : "broadcast-punishment-created", actor);
    }

    private void punishIp(CommandSender sender, String[] args, PunishmentType type, boolean temporary, boolean silent) {
        if (args.length < (temporary ? 2 : 1)) {
            // IP_BAN has separate temporary and permanent names. IP_MUTE is only reached through
            // /ipmute. Any other type falls back to its display name.
            String command = switch (type) {
                case IP_BAN -> temporary ? "/tempipban" : "/ipban";
                case IP_MUTE -> "/ipmute";
                default -> "/" + type.displayName();
            };
            usage(sender, temporary ? command + " <player|IP> <time> [reason] [-s]" : command + " <player|IP> [time] [reason] [-s]");
            return;
        }
        ParsedPunishment parsed = parsePunishmentArgs(args, temporary);
        // A literal IP address is used directly. Anything else is treated as an account name, and
        // the service works out the address.
        TargetInput target = ipOrAccountTarget(args[0]);
        StaffActor actor = staff(sender);
        CompletableFuture<OperationResult> future = plugin.punishmentService().createIpPunishment(type, target, parsed.duration(), parsed.reason(), actor);
        handleResult(sender, future, result -> {
            if (type == PunishmentType.IP_BAN) {
                // result.target() is used as the punished address here. Both sides go through
                // IpUtil.normalize, so differences in notation between the stored and live address
                // don't prevent a match.
                String bannedIp = result.target();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // A player whose address is unavailable is compared as an empty string.
                    String ip = player.getAddress() == null ? "" : player.getAddress().getAddress().getHostAddress();
                    if (IpUtil.normalize(ip).equals(IpUtil.normalize(bannedIp))) {
                        long now = System.currentTimeMillis();
                        // Every kicked player gets the same parsed duration, with times taken at
                        // the moment of that player's kick.
                        long expires = DurationParser.toExpiryMillis(parsed.duration(), now);
                        player.kickPlayer(Text.apply(config().rawMessage("ipban-message"), banPlaceholders(result.target(), PunishmentType.IP_BAN.displayName(), parsed.reason(), actor.name(), result.id(), now, expires)));
                    }
                }
            }
        }, silent, "broadcast-punishment-created", actor);
    }

    private void warn(CommandSender sender, String[] args, boolean temporary, boolean silent) {
        // Plain /warn still goes through parsePunishmentArgs in non-temporary mode, so a parseable
        // second argument is taken as a duration even though the usage text doesn't mention one.
        if (args.length < (temporary ? 2 : 1)) {
            usage(sender, temporary ? "/tempwarn <player> <time> [reason] [-s]" : "/warn <player> [reason] [-s]");
            return;
        }
        ParsedPunishment parsed = parsePunishmentArgs(args, temporary);
        TargetInput target = accountTarget(args[0]);
        StaffActor actor = staff(sender);
        CompletableFuture<OperationResult> future = plugin.punishmentService().createAccountPunishment(PunishmentType.WARN, target, parsed.duration(), parsed.reason(), actor);
        // After each successful warning, the auto-ban threshold check starts, using the same
        // TargetInput the warning was made with.
        handleResult(sender, future, result -> handleAutoBanAfterWarn(sender, target, actor, silent), silent, "broadcast-warn-created", actor);
    }

    private void removeAccount(CommandSender sender, String[] args, PunishmentType type, String usage, boolean silent) {
        if (args.length < 1) {
            usage(sender, usage);
            return;
        }
        StaffActor actor = staff(sender);
        // Removal has no follow-up task. The broadcast goes out only when the service reports
        // success.
        handleResult(sender, plugin.punishmentService().removeAccountPunishment(type, accountTarget(args[0]), actor), null, silent, "broadcast-punishment-removed", actor);
    }

    private void removeIp(CommandSender sender, String[] args, PunishmentType type, String usage, boolean silent) {
        if (args.length < 1) {
            usage(sender, usage);
            return;
        }
        StaffActor actor = staff(sender);
        handleResult(sender, plugin.punishmentService().removeIpPunishment(type, ipOrAccountTarget(args[0]), actor), null, silent, "broadcast-punishment-removed", actor);
    }

    private void unwarn(CommandSender sender, String[] args, boolean silent) {
        if (args.length < 1) {
            usage(sender, "/unwarn <player> [id|all] [-s]");
            return;
        }
        // When no id is given, "all" is passed, so "/unwarn Steve" asks the service to remove
        // every warning for that player.
        String id = args.length >= 2 ? args[1] : "all";
        StaffActor actor = staff(sender);
        handleResult(sender, plugin.punishmentService().removeWarning(accountTarget(args[0]), id, actor), null, silent, "broadcast-unwarned", actor);
    }

    private void kick(CommandSender sender, String[] args, boolean silent) {
        if (args.length < 1) {
            usage(sender, "/kick <player> [reason] [-s]");
            return;
        }
        // Kicking requires an exact online-name match. Unlike bans, an offline name is rejected
        // right away with the unknown-player message.
        Player player = Bukkit.getPlayerExact(args[0]);
        if (player == null) {
            sender.sendMessage(config().message("unknown-player", Map.of("player", args[0])));
            return;
        }
        StaffActor actor = staff(sender);
        // The reason is everything from args[1] on, or the configured default when nothing follows
        // the name.
        String reason = Text.joinReason(args, 1, config().settings().punishments().defaultReason());
        TargetInput target = accountTarget(player.getName());
        // The returned future is not waited for. The kick, reply and broadcast happen right away,
        // whether or not the record is stored.
        plugin.punishmentService().recordKick(target, reason, actor);
        player.kickPlayer(Text.apply(config().rawMessage("kick-message"), Map.of("reason", reason)));
        sender.sendMessage(config().message("kicked", Map.of("target", player.getName())));
        playSuccessSound(sender);
        broadcastAction(sender, silent, "broadcast-kicked", Map.of("target", player.getName(), "type", PunishmentType.KICK.displayName(), "reason", reason, "id", "", "count", "1", "actor", actor.name()));
    }

    private void kickAll(CommandSender sender, String[] args, boolean silent) {
        StaffActor actor = staff(sender);
        String reason = Text.joinReason(args, 0, config().settings().punishments().defaultReason());
        // Copied into a list so the count and the loop use a fixed snapshot while kicks remove
        // players from the server.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        int count = players.size();
        // The reply and broadcast go out before any kicks, so a player sender, who is in the
        // snapshot and also gets kicked, receives them first.
        sender.sendMessage(Text.color("&aKicked &f" + count + "&a players."));
        playSuccessSound(sender);
        broadcastAction(sender, silent, "broadcast-kickall", Map.of("target", "all", "type", PunishmentType.KICK.displayName(), "reason", reason, "id", "", "count", Integer.toString(count), "actor", actor.name()));
        for (Player player : players) {
            TargetInput target = accountTarget(player.getName());
            plugin.punishmentService().recordKick(target, reason, actor);
            player.kickPlayer(Text.apply(config().rawMessage("kickall-message"), Map.of("reason", reason)));
        }
    }

    private void check(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "/check <player>");
            return;
        }
        // activeOnly filters entries only when they are printed. The header still appears when
        // every returned punishment turns out to be inactive.
        handleList(sender, plugin.punishmentService().check(accountTarget(args[0])), "Active punishments for " + args[0], true);
    }

    private void history(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "/history <player>");
            return;
        }
        // Shows at most 30 entries for the account, with active and expired entries listed
        // together.
        handleList(sender, plugin.punishmentService().history(accountTarget(args[0]), 30), "History for " + args[0], false);
    }

    private void ipHistory(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "/iphistory <player|IP>");
            return;
        }
        // Shows up to 50 entries. The callback is moved to the main thread because it sends chat
        // messages through the Bukkit API.
        var future = plugin.punishmentService().ipHistory(ipOrAccountTarget(args[0]), 50);
        future.whenComplete((entries, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                sendThrowable(sender, throwable);
                return;
            }
            if (entries.isEmpty()) {
                sender.sendMessage(config().message("no-results"));
                return;
            }
            sender.sendMessage(Text.color("&8&m----------------&r &cBadBans &8&m----------------"));
            sender.sendMessage(Text.color("&7IP history for &f" + args[0]));
            for (IpHistoryEntry entry : entries) {
                // Each line shows the stored name, UUID, IP, last-seen time and login count for
                // one identity seen on the address.
                sender.sendMessage(Text.color("&8- &f" + entry.name() + " &7(" + entry.uuid() + ") &c" + entry.ip() + " &7last: &f" + Text.formatTime(entry.lastSeen()) + " &7count: &f" + entry.loginCount()));
            }
        }));
    }

    private void dupeIp(CommandSender sender, String[] args) {
        if (args.length < 1) {
            usage(sender, "/dupeip <player|IP>");
            return;
        }
        // Checks up to 80 accounts. The online count in the header counts only entries whose
        // stored name exactly matches a player who is online now.
        var future = plugin.punishmentService().dupeIp(ipOrAccountTarget(args[0]), 80);
        future.whenComplete((entries, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                sendThrowable(sender, throwable);
                return;
            }
            if (entries.isEmpty()) {
                sender.sendMessage(config().message("no-results"));
                return;
            }
            int online = 0;
            for (DupeIpEntry entry : entries) {
                if (Bukkit.getPlayerExact(entry.identity().name()) != null) {
                    online++;
                }
            }
            sender.sendMessage(Text.apply(config().rawMessage("dupeip-header"), Map.of(
                    "target", args[0],
                    "online", Integer.toString(online),
                    "total", Integer.toString(entries.size())
            )));
            sender.sendMessage(Text.color(config().rawMessage("dupeip-legend")));
            for (DupeIpEntry entry : entries) {
                // Each entry's template comes from dupeIpEntryFormat, so colour and status follow
                // that method's priority order.
                sender.sendMessage(Text.apply(dupeIpEntryFormat(entry), Map.of(
                        "name", entry.identity().name(),
                        "ip", entry.identity().ip(),
                        "last", Text.formatTime(entry.identity().lastSeen()),
                        "count", Integer.toString(entry.identity().loginCount())
                )));
            }
        }));
    }

    private void wipe(CommandSender sender, String[] args, boolean silent) {
        if (args.length < 1) {
            usage(sender, "/wipe <player> [-s]");
            return;
        }
        StaffActor actor = staff(sender);
        // Passes the raw typed name straight to the wipe service without building a TargetInput,
        // so resolving the player is left to WipeService.
        plugin.wipeService().wipe(args[0], actor).whenComplete((result, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                sendThrowable(sender, throwable);
                return;
            }
            // The same placeholder map fills both the sender's confirmation and the broadcast.
            Map<String, String> placeholders = wipePlaceholders(result, actor);
            sender.sendMessage(config().message("wipe-complete", placeholders));
            playSuccessSound(sender);
            broadcastAction(sender, silent, "broadcast-wiped", placeholders);
        }));
    }

    private void badbans(CommandSender sender, String[] args, boolean silent) {
        if (args.length == 0) {
            // With no subcommand, it shows the plugin version and whether multi-server mode is on,
            // then the usage line.
            sender.sendMessage(Text.color("&cBadBans &7v" + plugin.getDescription().getVersion() + " &8| &7multi-server: &f" + plugin.multiServerEnabled()));
            sender.sendMessage(Text.color("&7Use: &f/badbans reload &7or &f/badbans rollback <staff> [time] [-s]"));
            return;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            // Each subcommand checks its own permission here, on top of whatever permission guards
            // the /badbans command itself.
            if (!sender.hasPermission("badbans.command.badbans.reload")) {
                sender.sendMessage(config().message("no-permission"));
                return;
            }
            plugin.reloadBadBans();
            sender.sendMessage(config().message("reloaded"));
            return;
        }
        if (args[0].equalsIgnoreCase("rollback")) {
            if (!sender.hasPermission("badbans.command.badbans.rollback")) {
                sender.sendMessage(config().message("no-permission"));
                return;
            }
            if (args.length < 2) {
                usage(sender, "/badbans rollback <staff> [time] [-s]");
                return;
            }
            // since stays 0 when no time is given. Otherwise it is a cutoff in epoch milliseconds.
            // For example, "2h" at now = 10,000,000 gives 10,000,000 − 7,200,000 = 2,800,000.
            long since = 0L;
            if (args.length >= 3) {
                var duration = DurationParser.parse(args[2]);
                // An unparseable or zero duration shows the usage message instead of rolling back.
                if (duration.isEmpty() || duration.get().isZero()) {
                    usage(sender, "/badbans rollback <staff> [time] [-s]");
                    return;
                }
                since = System.currentTimeMillis() - duration.get().toMillis();
            }
            StaffActor actor = staff(sender);
            handleResult(sender, plugin.punishmentService().rollback(args[1], since, actor), null, silent, "broadcast-rollback", actor);
            return;
        }
        usage(sender, "/badbans <reload|rollback>");
    }

    /**
     * Splits the arguments into duration and reason. In temporary mode args[1] must parse as a
     * positive duration. In permanent mode args[1] is a duration only if it parses, and otherwise
     * it starts the reason. For example, "/ban Steve 7d xray" gives 7 days with reason "xray", and
     * "/ban Steve xray" keeps Duration.ZERO with reason "xray", as long as "xray" does not parse.
     */
    private ParsedPunishment parsePunishmentArgs(String[] args, boolean temporary) {
        Duration duration = Duration.ZERO;
        int reasonStart;
        if (temporary) {
            var parsed = args.length >= 2 ? DurationParser.parse(args[1]) : Optional.<Duration>empty();
            // Zero and negative durations are rejected here, and the exception message reaches the
            // sender through onCommand.
            if (parsed.isEmpty() || parsed.get().isZero() || parsed.get().isNegative()) {
                throw new IllegalArgumentException("Invalid or missing temporary duration.");
            }
            duration = parsed.get();
            reasonStart = 2;
        } else {
            var parsed = args.length >= 2 ? DurationParser.parse(args[1]) : Optional.<Duration>empty();
            // In the permanent branch any parsed value is accepted without a sign or zero check.
            if (parsed.isPresent()) {
                duration = parsed.get();
                reasonStart = 2;
            } else {
                reasonStart = 1;
            }
        }
        // The reason joins the remaining arguments from reasonStart on, or falls back to the
        // configured default reason when none are left.
        String reason = Text.joinReason(args, reasonStart, config().settings().punishments().defaultReason());
        return new ParsedPunishment(duration, reason);
    }

    /**
     * For an online player it fills in the UUID, canonical name and current IP. For an offline
     * player the raw text is used as both input and name, and the UUID and IP are left null for
     * the service to resolve.
     */
    private TargetInput accountTarget(String raw) {
        Player player = Bukkit.getPlayerExact(raw);
        if (player == null) {
            return TargetInput.account(raw, null, raw, null);
        }
        String ip = player.getAddress() == null ? null : player.getAddress().getAddress().getHostAddress();
        return TargetInput.account(raw, player.getUniqueId(), player.getName(), ip);
    }

    private TargetInput ipOrAccountTarget(String raw) {
        // The IP check comes first, so a string that IpUtil accepts as an address is never looked
        // up as a player name.
        if (IpUtil.isIp(raw)) {
            return TargetInput.ip(raw);
        }
        return accountTarget(raw);
    }

    private StaffActor staff(CommandSender sender) {
        // Non-player senders, such as the console, are recorded as the console actor.
        if (sender instanceof Player player) {
            return new StaffActor(player.getUniqueId(), player.getName());
        }
        return StaffActor.console();
    }

    /**
     * The shared completion path for services that return an OperationResult. On the main thread
     * it runs the success task first, then sends the result's own message key, which covers
     * success and failure alike. The sound and the broadcast happen only on success, and the
     * broadcast also needs a non-blank key.
     */
    private void handleResult(CommandSender sender, CompletableFuture<OperationResult> future, Consumer<OperationResult> successTask, boolean silent, String broadcastKey, StaffActor actor) {
        // whenComplete can fire on whichever thread finished the future, so the work is
        // rescheduled with runTask onto the main server thread.
        future.whenComplete((result, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                sendThrowable(sender, throwable);
                return;
            }
            if (successTask != null && result.success()) {
                successTask.accept(result);
            }
            // Built once and shared by the sender's reply and the broadcast, so both show the same
            // target, type, id and count.
            Map<String, String> placeholders = resultPlaceholders(result, actor);
            sender.sendMessage(config().message(result.messageKey(), placeholders));
            if (result.success()) {
                playSuccessSound(sender);
            }
            if (result.success() && broadcastKey != null && !broadcastKey.isBlank()) {
                broadcastAction(sender, silent, broadcastKey, placeholders);
            }
        }));
    }

    private void playSuccessSound(CommandSender sender) {
        // Only players hear the sound, so console senders return early.
        if (!(sender instanceof Player player)) {
            return;
        }
        BadBansSettings.PunishmentSuccess successSound = config().settings().sounds().punishmentSuccess();
        if (!successSound.enabled()) {
            return;
        }
        // A missing or blank configured name falls back to the experience-orb pickup sound.
        String soundName = successSound.sound() == null || successSound.sound().isBlank() ? "entity.experience_orb.pickup" : successSound.sound();
        var sound = resolveSound(soundName);
        if (sound.isEmpty()) {
            // An unknown sound name is logged as a warning and the sound is skipped. The command
            // itself still succeeds.
            plugin.getLogger().warning("Invalid sounds.punishment-success.sound value: " + soundName);
            return;
        }
        player.playSound(player.getLocation(), sound.get(), successSound.volume(), successSound.pitch());
    }

    /**
     * Turns a configured key into an enum constant name. Any namespace is dropped, dots become
     * underscores and the result is upper-cased. For example,
     * "minecraft:entity.experience_orb.pickup" becomes "ENTITY_EXPERIENCE_ORB_PICKUP".
     */
    private Optional<Sound> resolveSound(String configuredSound) {
        if (configuredSound == null || configuredSound.isBlank()) {
            return Optional.empty();
        }
        String raw = configuredSound.trim();
        int namespace = raw.indexOf(':');
        if (namespace >= 0) {
            raw = raw.substring(namespace + 1);
        }
        String modern = raw.replace('.', '_').toUpperCase(Locale.ROOT);
        try {
            return Optional.of(Sound.valueOf(modern));
        } catch (IllegalArgumentException ignored) {
        }

        // Only the default orb sound has a fallback, to the shorter constant name ORB_PICKUP, for
        // servers whose Sound type lacks the modern constant.
        if (modern.equals("ENTITY_EXPERIENCE_ORB_PICKUP")) {
            try {
                return Optional.of(Sound.valueOf("ORB_PICKUP"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Asks the service whether the new warning crossed the auto-ban threshold. An empty Optional
     * means no ban was made. A failure is only logged, because the warning itself already
     * succeeded and was already reported.
     */
    private void handleAutoBanAfterWarn(CommandSender sender, TargetInput target, StaffActor actor, boolean silent) {
        plugin.punishmentService().checkAutoBanAfterWarn(target, actor).whenComplete((punishment, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                plugin.getLogger().warning("Auto-ban after warning failed: " + throwable.getMessage());
                return;
            }
            if (punishment.isEmpty()) {
                return;
            }
            Punishment ban = punishment.get();
            Map<String, String> placeholders = punishmentPlaceholders(ban);
            // Kicks by the ban's stored target name, so a ban without a name kicks no one.
            Player online = ban.targetName() == null ? null : Bukkit.getPlayerExact(ban.targetName());
            if (online != null) {
                online.kickPlayer(Text.apply(config().rawMessage("ban-message"), placeholders));
            }
            sender.sendMessage(config().message("warning-auto-ban-triggered", placeholders));
            broadcastAction(sender, silent, "broadcast-warning-auto-ban", placeholders);
            // Passes expiresAt > 0 as the temporaryBan flag, and true because this ban came from a
            // warning.
            triggerAutoWipeAfterBan(sender, ban.targetName(), actor, ban.expiresAt() > 0L, true);
        }));
    }

    private void triggerAutoWipeAfterBan(CommandSender sender, String target, StaffActor actor, boolean temporaryBan, boolean warningAutoBan) {
        // Only runs when wipe-on-ban is enabled in the settings. It also exits early when there is
        // no usable target name.
        BadBansSettings.WipeOnBan onBan = config().settings().wipe().onBan();
        if (!onBan.enabled()) {
            return;
        }

        if (target == null || target.isBlank()) {
            return;
        }

        // Failures are logged, not sent to the sender, so a failed auto-wipe never hides the ban
        // confirmation that was already shown.
        plugin.wipeService().wipeAfterBan(target, actor).whenComplete((wipeResult, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                plugin.getLogger().warning("Auto-wipe after ban failed for " + target + ": " + throwable.getMessage());
                return;
            }
            sender.sendMessage(config().message("auto-wipe-complete", wipePlaceholders(wipeResult, actor)));
        }));
    }

    /**
     * Fills the placeholder set used by ban and IP-ban kick screens, with a fallback for each null
     * value. The same staff name fills both "staff" and "actor". "duration" is the time from
     * createdAt to expiresAt, and "expires_in" is the time from now to expiresAt.
     */
    private Map<String, String> banPlaceholders(String target, String type, String reason, String staff, String id, long createdAt, long expiresAt) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("server", config().rawMessage("server-name"));
        placeholders.put("appeal", config().rawMessage("appeal-url"));
        placeholders.put("target", target == null ? "unknown" : target);
        placeholders.put("type", type == null ? "punishment" : type);
        placeholders.put("reason", reason == null ? config().settings().punishments().defaultReason() : reason);
        placeholders.put("staff", staff == null ? "Console" : staff);
        placeholders.put("actor", staff == null ? "Console" : staff);
        placeholders.put("id", id == null ? "unknown" : id);
        placeholders.put("date", Text.formatShortDate(createdAt));
        placeholders.put("expires", Text.formatTime(expiresAt));
        placeholders.put("expires_in", Text.formatRemaining(expiresAt, System.currentTimeMillis()));
        placeholders.put("duration", Text.formatRemaining(expiresAt, createdAt));
        return placeholders;
    }

    private Map<String, String> punishmentPlaceholders(Punishment punishment) {
        String target = targetDisplay(punishment);
        // The target label follows the fallback order in targetDisplay: name, then IP, then UUID.
        return banPlaceholders(target, punishment.type().displayName(), punishment.reason(), punishment.staffName(), punishment.shortId(), punishment.createdAt(), punishment.expiresAt());
    }

    private Map<String, String> wipePlaceholders(WipeResult result, StaffActor actor) {
        // Map.of rejects null values, so the wipe result must provide a non-null player name and
        // UUID.
        return Map.of(
                "target", result.playerName(),
                "player", result.playerName(),
                "uuid", result.uuid().toString(),
                "files", Integer.toString(result.deletedFiles()),
                "failed", Integer.toString(result.failedFiles()),
                "data", Integer.toString(result.badBansRowsDeleted()),
                "rank_commands", Integer.toString(result.rankCommandsExecuted()),
                "online", result.wasOnline() ? "yes" : "no",
                "staff", actor.name(),
                "actor", actor.name()
        );
    }

    private Map<String, String> resultPlaceholders(OperationResult result, StaffActor actor) {
        // Null fields become empty strings because Map.of throws on null values. A failed result
        // may lack a target, type or id.
        return Map.of(
                "target", result.target() == null ? "" : result.target(),
                "type", result.type() == null ? "" : result.type(),
                "id", result.id() == null ? "" : result.id(),
                "count", Integer.toString(result.count()),
                "staff", actor.name(),
                "actor", actor.name()
        );
    }

    private void broadcastAction(CommandSender sender, boolean requestedSilent, String key, Map<String, String> placeholders) {
        // A broadcast is silent when the sender asked for it or when broadcasting is turned off in
        // the punishment settings.
        boolean silent = requestedSilent || !config().settings().punishments().broadcast();
        // The silent prefix goes between the general prefix and the message body, and only for
        // silent broadcasts.
        String raw = config().rawMessage("prefix") + (silent ? config().rawMessage("silent-prefix") : "") + config().rawMessage(key);
        String message = Text.apply(raw, placeholders);
        // The console always gets the message. A silent message goes only to online players
        // holding the silent-notify permission, and a normal one goes to everyone online.
        if (silent) {
            Bukkit.getConsoleSender().sendMessage(message);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission(SILENT_NOTIFY_PERMISSION)) {
                    player.sendMessage(message);
                }
            }
        } else {
            Bukkit.getConsoleSender().sendMessage(message);
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Checked in priority order: IP ban, then account ban, then either mute type, then online
     * status. An account that is both banned and muted therefore uses the banned template.
     */
    private String dupeIpEntryFormat(DupeIpEntry entry) {
        if (entry.has(PunishmentType.IP_BAN)) {
            return config().rawMessage("dupeip-entry-ipbanned");
        }
        if (entry.has(PunishmentType.BAN)) {
            return config().rawMessage("dupeip-entry-banned");
        }
        if (entry.has(PunishmentType.MUTE) || entry.has(PunishmentType.IP_MUTE)) {
            return config().rawMessage("dupeip-entry-muted");
        }
        if (Bukkit.getPlayerExact(entry.identity().name()) != null) {
            return config().rawMessage("dupeip-entry-online");
        }
        return config().rawMessage("dupeip-entry-offline");
    }

    /**
     * Shared renderer for check and history. The header is printed once, then two lines for each
     * punishment shown, using one "now" taken before the loop so every entry is judged at the same
     * instant.
     */
    private void handleList(CommandSender sender, CompletableFuture<List<Punishment>> future, String title, boolean activeOnly) {
        future.whenComplete((punishments, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (throwable != null) {
                sendThrowable(sender, throwable);
                return;
            }
            if (punishments.isEmpty()) {
                sender.sendMessage(config().message("no-results"));
                return;
            }
            long now = System.currentTimeMillis();
            sender.sendMessage(Text.color("&8&m----------------&r &cBadBans &8&m----------------"));
            sender.sendMessage(Text.color("&7" + title));
            for (Punishment punishment : punishments) {
                if (activeOnly && !punishment.currentlyActive(now)) {
                    continue;
                }
                sender.sendMessage(Text.color("&8- &f" + punishment.shortId() + " &c" + punishment.type().displayName() + " &7" + Text.formatStatus(punishment, now) + " &7target: &f" + targetDisplay(punishment) + " &7staff: &f" + punishment.staffName()));
                sender.sendMessage(Text.color("  &7reason: &f" + punishment.reason() + " &7expires: &f" + Text.formatTime(punishment.expiresAt())));
            }
        }));
    }

    /**
     * Prefers a non-blank name, then a non-blank IP, then the UUID, and uses "unknown" when all
     * three are missing.
     */
    private String targetDisplay(Punishment punishment) {
        if (punishment.targetName() != null && !punishment.targetName().isBlank()) {
            return punishment.targetName();
        }
        if (punishment.targetIp() != null && !punishment.targetIp().isBlank()) {
            return punishment.targetIp();
        }
        return punishment.targetUuid() == null ? "unknown" : punishment.targetUuid().toString();
    }

    private void sendThrowable(CommandSender sender, Throwable throwable) {
        // Unwraps one level of cause, since the service's exception usually arrives wrapped by the
        // CompletableFuture. A throwable without a cause is used as-is.
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
        // Prefixes in the message pick a dedicated message key. For example,
        // "unknown-player:Steve" shows the unknown-player message with player = "Steve".
        if (message.startsWith("unknown-player:")) {
            sender.sendMessage(config().message("unknown-player", Map.of("player", message.substring("unknown-player:".length()))));
            return;
        }
        if (message.startsWith("unknown-ip:")) {
            sender.sendMessage(config().message("unknown-ip", Map.of("target", message.substring("unknown-ip:".length()))));
            return;
        }
        sender.sendMessage(config().message("error", Map.of("error", message)));
    }

    private void usage(CommandSender sender, String usage) {
        sender.sendMessage(config().message("usage", Map.of("usage", usage)));
    }

    private ConfigManager config() {
        return plugin.configManager();
    }

    /**
     * Case-insensitive prefix match that keeps the original spelling of each suggestion. A null
     * prefix matches everything.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> results = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                results.add(value);
            }
        }
        return results;
    }

    /**
     * Copies the array without its last element only when that element is -s in any letter case.
     * Otherwise the original array is returned unchanged.
     */
    private CommandArgs stripSilent(String[] args) {
        if (args.length > 0 && args[args.length - 1].equalsIgnoreCase("-s")) {
            return new CommandArgs(Arrays.copyOf(args, args.length - 1), true);
        }
        return new CommandArgs(args, false);
    }

    /**
     * Result of parsePunishmentArgs. A permanent punishment has Duration.ZERO here.
     */
    private record ParsedPunishment(Duration duration, String reason) {
    }

    /**
     * The arguments after -s has been stripped, plus whether the flag was present.
     */
    private record CommandArgs(String[] values, boolean silent) {
    }
}

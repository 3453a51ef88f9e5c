/*
 * Implements the moderation commands and their tab completion for a Bukkit plugin, with one
 * instance bound to each registered command name. onCommand strips a trailing "-s" silent flag,
 * builds a staff identity from the sender and dispatches on the lowercased command name. Each
 * handler parses its arguments, asks PunishmentManager to create, remove or query records, replies
 * to the sender, broadcasts the action and kicks any affected online players. Read-only views
 * query the manager or LegacyStore directly. Handlers report bad input by throwing
 * IllegalArgumentException, which onCommand turns into a red chat line, and onTabComplete reuses
 * the same command name to pick its suggestions.
 */
package it.bad0320.badbans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class BadBansCommand implements CommandExecutor, TabCompleter {
    private final BadBansPlugin plugin;
    private final PunishmentManager manager;
    private final LegacyStore store;
    /**
     * Lowercased with Locale.ROOT so the dispatch comparisons in onCommand and the tab-completion
     * checks match regardless of how the command was registered or the server's default locale.
     */
    private final String commandName;

    public BadBansCommand(BadBansPlugin plugin, String commandName) {
        this.plugin = plugin;
        // The manager and store references are captured once at construction, so this executor
        // keeps using these instances for its whole lifetime.
        this.manager = plugin.manager();
        this.store = plugin.store();
        this.commandName = commandName.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] rawArgs) {
        // Stripping happens before any handler runs, so "-s" is only treated as the silent flag
        // when it is the last argument; an "-s" in the middle stays part of the reason text.
        Args stripped = stripSilent(rawArgs);
        String[] args = stripped.args;
        boolean silent = stripped.silent;
        PunishmentManager.Staff staff = staff(sender);
        try {
            // Commands are matched by the registered name, not the typed label, so aliases behave
            // like their base command; a name with no branch does nothing and still returns true.
            if (commandName.equals("ban")) punishAccount(sender, args, PunishmentType.BAN, false, silent, staff);
            else if (commandName.equals("tempban")) punishAccount(sender, args, PunishmentType.BAN, true, silent, staff);
            else if (commandName.equals("ipban")) punishIp(sender, args, PunishmentType.IP_BAN, false, silent, staff);
            else if (commandName.equals("tempipban")) punishIp(sender, args, PunishmentType.IP_BAN, true, silent, staff);
            else if (commandName.equals("unban")) removeAccount(sender, args, PunishmentType.BAN, silent, staff);
            else if (commandName.equals("unbanip")) removeIp(sender, args, PunishmentType.IP_BAN, silent, staff);
            else if (commandName.equals("mute")) punishAccount(sender, args, PunishmentType.MUTE, false, silent, staff);
            else if (commandName.equals("tempmute")) punishAccount(sender, args, PunishmentType.MUTE, true, silent, staff);
            else if (commandName.equals("unmute")) removeAccount(sender, args, PunishmentType.MUTE, silent, staff);
            else if (commandName.equals("ipmute")) punishIp(sender, args, PunishmentType.IP_MUTE, false, silent, staff);
            else if (commandName.equals("unipmute")) removeIp(sender, args, PunishmentType.IP_MUTE, silent, staff);
            else if (commandName.equals("warn")) warn(sender, args, false, silent, staff);
            else if (commandName.equals("tempwarn")) warn(sender, args, true, silent, staff);
            else if (commandName.equals("unwarn")) unwarn(sender, args, silent, staff);
            else if (commandName.equals("kick")) kick(sender, args, silent, staff);
            else if (commandName.equals("kickall")) kickAll(sender, args, silent, staff);
            else if (commandName.equals("check")) check(sender, args);
            else if (commandName.equals("history")) history(sender, args);
            else if (commandName.equals("iphistory")) ipHistory(sender, args);
            else if (commandName.equals("dupeip")) dupeIp(sender, args);
            else if (commandName.equals("wipe")) wipe(sender, args, silent, staff);
            else if (commandName.equals("badbans")) admin(sender, args, silent, staff);
        } catch (IllegalArgumentException exception) {
            // Handler-level validation errors are shown verbatim, e.g. "Invalid duration: <arg>"
            // from the rollback branch or the temporary-duration message from parse.
            sender.sendMessage(Util.color("&c" + exception.getMessage()));
        } catch (Exception exception) {
            // Falls back to the exception's simple class name when it carries no message, so the
            // sender always sees something identifying the failure.
            sender.sendMessage(Util.color("&cBadBans error: &f" + (exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage())));
        }
        // Always returning true stops Bukkit from printing the plugin.yml usage text; every
        // handler prints its own usage line instead.
        return true;
    }

    /**
     * Temporary variants require a time as the second argument, so "/tempban Steve" fails the
     * length check while "/ban Steve" passes with no time and no reason.
     */
    private void punishAccount(CommandSender sender, String[] args, PunishmentType type, boolean temporary, boolean silent, PunishmentManager.Staff staff) {
        int needed = temporary ? 2 : 1;
        if (args.length < needed) { usage(sender, temporary ? "/" + commandName + " <player> <time> [reason] [-s]" : "/" + commandName + " <player> [time] [reason] [-s]"); return; }
        Parsed parsed = parse(args, temporary);
        Punishment punishment = manager.createAccount(type, args[0], parsed.duration, parsed.reason, staff);
        sender.sendMessage(Util.color("&aCreated &f" + type.display() + " &afor &f" + punishment.targetName() + " &7" + punishment.id()));
        plugin.successSound(sender);
        plugin.broadcast(sender, silent, "&c" + staff.name() + " &7applied &c" + type.display() + " &7to &f" + punishment.targetName() + " &8[&f" + punishment.id() + "&8]");
        // Only account bans remove the player from the server; mutes and other types just create
        // the record.
        if (type == PunishmentType.BAN) {
            // Uses the name stored on the created punishment rather than the raw argument, so the
            // kick targets the name the manager resolved.
            Player online = Bukkit.getPlayerExact(punishment.targetName());
            if (online != null) online.kickPlayer(plugin.banMessage(punishment));
            // When the wipe-on-ban config option is true, the ban is followed by a wipe of the
            // same player through the plugin; it defaults to false when the key is absent.
            if (plugin.getConfig().getBoolean("wipe-on-ban", false)) plugin.wipePlayer(punishment.targetName(), sender, staff, true, true);
        }
    }

    private void punishIp(CommandSender sender, String[] args, PunishmentType type, boolean temporary, boolean silent, PunishmentManager.Staff staff) {
        int needed = temporary ? 2 : 1;
        if (args.length < needed) { usage(sender, temporary ? "/" + commandName + " <player|IP> <time> [reason] [-s]" : "/" + commandName + " <player|IP> [time] [reason] [-s]"); return; }
        Parsed parsed = parse(args, temporary);
        Punishment punishment = manager.createIp(type, args[0], parsed.duration, parsed.reason, staff);
        sender.sendMessage(Util.color("&aCreated &f" + type.display() + " &afor &f" + punishment.targetIp() + " &7" + punishment.id()));
        plugin.successSound(sender);
        plugin.broadcast(sender, silent, "&c" + staff.name() + " &7applied &c" + type.display() + " &7to &f" + punishment.targetIp() + " &8[&f" + punishment.id() + "&8]");
        if (type == PunishmentType.IP_BAN) {
            // Both the banned address and each player's address go through Util.normalizeIp so
            // they are compared in the same form.
            String bannedIp = Util.normalizeIp(punishment.targetIp());
            for (Player player : Bukkit.getOnlinePlayers()) {
                // A player with no socket address gets an empty string, which cannot equal the
                // banned address, so they are not kicked.
                String current = player.getAddress() == null ? "" : Util.normalizeIp(player.getAddress().getAddress().getHostAddress());
                if (bannedIp.equals(current)) player.kickPlayer(plugin.banMessage(punishment));
            }
        }
    }

    private void removeAccount(CommandSender sender, String[] args, PunishmentType type, boolean silent, PunishmentManager.Staff staff) {
        if (args.length < 1) { usage(sender, "/" + commandName + " <player> [-s]"); return; }
        // The manager returns how many active records it removed; zero or less is reported as
        // nothing found and produces no broadcast.
        int count = manager.removeAccount(type, args[0], staff);
        if (count <= 0) { sender.sendMessage(Util.color("&cNo active " + type.display() + " found for &f" + args[0])); return; }
        sender.sendMessage(Util.color("&aRemoved &f" + count + " &a" + type.display() + " punishment(s) from &f" + args[0]));
        plugin.successSound(sender);
        plugin.broadcast(sender, silent, "&a" + staff.name() + " &7removed &f" + type.display() + " &7from &f" + args[0]);
    }

    private void removeIp(CommandSender sender, String[] args, PunishmentType type, boolean silent, PunishmentManager.Staff staff) {
        if (args.length < 1) { usage(sender, "/" + commandName + " <player|IP> [-s]"); return; }
        int count = manager.removeIp(type, args[0], staff);
        if (count <= 0) { sender.sendMessage(Util.color("&cNo active " + type.display() + " found for &f" + args[0])); return; }
        sender.sendMessage(Util.color("&aRemoved &f" + count + " &a" + type.display() + " punishment(s) linked to &f" + args[0]));
        plugin.successSound(sender);
        plugin.broadcast(sender, silent, "&a" + staff.name() + " &7removed &f" + type.display() + " &7linked to &f" + args[0]);
    }

    /**
     * Unlike ban and mute, a permanent warning never tries to read a duration, so "/warn Steve 1d
     * spam" records the reason "1d spam" with duration 0.
     */
    private void warn(CommandSender sender, String[] args, boolean temporary, boolean silent, PunishmentManager.Staff staff) {
        int needed = temporary ? 2 : 1;
        if (args.length < needed) { usage(sender, temporary ? "/tempwarn <player> <time> [reason] [-s]" : "/warn <player> [reason] [-s]"); return; }
        Parsed parsed;
        if (temporary) parsed = parse(args, true);
        else parsed = new Parsed(0, Util.join(args, 1, plugin.defaultReason()));
        Punishment warning = manager.createAccount(PunishmentType.WARN, args[0], parsed.duration, parsed.reason, staff);
        sender.sendMessage(Util.color("&aWarned &f" + warning.targetName() + " &7" + warning.id()));
        plugin.successSound(sender);
        plugin.broadcast(sender, silent, "&e" + staff.name() + " &7warned &f" + warning.targetName() + " &8[&f" + warning.id() + "&8]");
        // Runs after the warning is stored so the new warning counts toward the threshold; a null
        // result means no automatic ban was created.
        Punishment autoBan = manager.maybeAutoBanAfterWarn(args[0], staff);
        if (autoBan != null) {
            Player online = Bukkit.getPlayerExact(autoBan.targetName());
            if (online != null) online.kickPlayer(plugin.banMessage(autoBan));
            sender.sendMessage(Util.color("&cAutomatic 1 day ban triggered for &f" + autoBan.targetName()));
            plugin.broadcast(sender, silent, "&c" + autoBan.targetName() + " &7was automatically banned: &f" + autoBan.reason());
        }
    }

    private void unwarn(CommandSender sender, String[] args, boolean silent, PunishmentManager.Staff staff) {
        if (args.length < 1) { usage(sender, "/unwarn <player> [id|all] [-s]"); return; }
        // Without a second argument every warning is targeted; otherwise the argument is handed to
        // the manager as the identifier to remove.
        String id = args.length >= 2 ? args[1] : "all";
        int count = manager.removeWarning(args[0], id, staff);
        if (count <= 0) sender.sendMessage(Util.color("&cNo matching warnings found."));
        else {
            sender.sendMessage(Util.color("&aRemoved &f" + count + " &awarning(s) from &f" + args[0]));
            plugin.successSound(sender);
            plugin.broadcast(sender, silent, "&a" + staff.name() + " &7removed warning(s) from &f" + args[0]);
        }
    }

    private void kick(CommandSender sender, String[] args, boolean silent, PunishmentManager.Staff staff) {
        if (args.length < 1) { usage(sender, "/kick <player> [reason] [-s]"); return; }
        // Only an exact online name match can be kicked; offline players get an error and no kick
        // is recorded.
        Player player = Bukkit.getPlayerExact(args[0]);
        if (player == null) { sender.sendMessage(Util.color("&cPlayer is not online.")); return; }
        String reason = Util.join(args, 1, plugin.defaultReason());
        // The kick is recorded before the disconnect, while the Player object is still connected.
        manager.recordKick(player, reason, staff);
        // The disconnect text comes from messages.kick in the config, with {reason} replaced by
        // the joined reason.
        player.kickPlayer(Util.color(plugin.getConfig().getString("messages.kick", "&cYou were kicked.\n&7Reason: &f{reason}").replace("{reason}", reason)));
        sender.sendMessage(Util.color("&aKicked &f" + player.getName()));
        plugin.successSound(sender);
        plugin.broadcast(sender, silent, "&c" + staff.name() + " &7kicked &f" + player.getName() + " &7for &f" + reason);
    }

    private void kickAll(CommandSender sender, String[] args, boolean silent, PunishmentManager.Staff staff) {
        // Reason text starts at index 0 because kickall takes no target, e.g. "/kickall restart"
        // gives the reason "restart".
        String reason = Util.join(args, 0, plugin.defaultReason());
        // Iterates a snapshot copy so disconnects during the loop do not alter the collection
        // being walked, and its size is the count reported afterwards; a player sender is included
        // like anyone else.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        for (Player player : players) {
            manager.recordKick(player, reason, staff);
            player.kickPlayer(Util.color(plugin.getConfig().getString("messages.kick", "&cYou were kicked.\n&7Reason: &f{reason}").replace("{reason}", reason)));
        }
        sender.sendMessage(Util.color("&aKicked &f" + players.size() + " &aplayer(s)."));
        plugin.successSound(sender);
        plugin.broadcast(sender, silent, "&c" + staff.name() + " &7kicked all online players.");
    }

    private void check(CommandSender sender, String[] args) {
        if (args.length < 1) { usage(sender, "/check <player>"); return; }
        printPunishments(sender, "Active punishments for " + args[0], manager.active(args[0]));
    }

    private void history(CommandSender sender, String[] args) {
        if (args.length < 1) { usage(sender, "/history <player>"); return; }
        // The second argument caps how many history entries the manager returns, here 30.
        printPunishments(sender, "History for " + args[0], manager.history(args[0], 30));
    }

    private void ipHistory(CommandSender sender, String[] args) {
        if (args.length < 1) { usage(sender, "/iphistory <player|IP>"); return; }
        List<IpRecord> records = manager.ipHistory(args[0]);
        sender.sendMessage(Util.color("&8&m--------------&r &cBadBans &8&m--------------"));
        if (records.isEmpty()) { sender.sendMessage(Util.color("&7No IP history found.")); return; }
        for (IpRecord record : records) sender.sendMessage(Util.color("&8- &f" + record.name() + " &7" + record.ip() + " &8| &7last: &f" + Util.date(record.lastSeen()) + " &8| &7logins: &f" + record.logins()));
    }

    private void dupeIp(CommandSender sender, String[] args) {
        if (args.length < 1) { usage(sender, "/dupeip <player|IP>"); return; }
        List<IpRecord> records = manager.dupeIp(args[0]);
        sender.sendMessage(Util.color("&8&m--------------&r &cDupeIP &8&m--------------"));
        if (records.isEmpty()) { sender.sendMessage(Util.color("&7No linked accounts found.")); return; }
        // One timestamp is used for every status check so all rows are judged at the same instant.
        long now = System.currentTimeMillis();
        for (IpRecord record : records) {
            // Later assignments overwrite earlier ones, giving the order IP-banned, banned, muted,
            // then online, then offline; an online muted player shows MUTED.
            String status = "&7OFFLINE";
            if (Bukkit.getPlayerExact(record.name()) != null) status = "&aONLINE";
            if (store.activeIp(record.ip(), PunishmentType.IP_BAN, now) != null) status = "&4IP-BANNED";
            else if (store.activeAccount(record.uuid(), PunishmentType.BAN, now) != null) status = "&cBANNED";
            else if (store.activeAccount(record.uuid(), PunishmentType.MUTE, now) != null || store.activeIp(record.ip(), PunishmentType.IP_MUTE, now) != null) status = "&eMUTED";
            sender.sendMessage(Util.color("&8- " + status + " &f" + record.name() + " &8(&7" + record.ip() + "&8)"));
        }
    }

    private void wipe(CommandSender sender, String[] args, boolean silent, PunishmentManager.Staff staff) {
        if (args.length < 1) { usage(sender, "/wipe <player> [-s]"); return; }
        // Silent follows the command's "-s" flag here, while the wipe triggered from a ban passes
        // true for both trailing flags.
        plugin.wipePlayer(args[0], sender, staff, silent, false);
    }

    private void admin(CommandSender sender, String[] args, boolean silent, PunishmentManager.Staff staff) {
        if (args.length < 1) { usage(sender, "/badbans <reload|rollback>"); return; }
        if (args[0].equalsIgnoreCase("reload")) {
            // Reload only re-reads the configuration file; the manager and store captured by this
            // executor are not touched.
            plugin.reloadConfig();
            sender.sendMessage(Util.color("&aBadBans configuration reloaded."));
            return;
        }
        if (args[0].equalsIgnoreCase("rollback")) {
            if (args.length < 2) { usage(sender, "/badbans rollback <staff> [time] [-s]"); return; }
            // since stays 0 when no time is given or when the time parses to 0, and the manager
            // receives that value unchanged.
            long since = 0;
            if (args.length >= 3) {
                long duration = Util.durationMillis(args[2]);
                if (duration < 0) throw new IllegalArgumentException("Invalid duration: " + args[2]);
                // If Util.durationMillis returns 3,600,000 for "1h", since becomes now minus one
                // hour; negative results are rejected just above.
                since = duration == 0 ? 0 : System.currentTimeMillis() - duration;
            }
            int count = manager.rollback(args[1], since, staff);
            sender.sendMessage(Util.color("&aRolled back &f" + count + " &apunishment(s) from staff &f" + args[1]));
            plugin.broadcast(sender, silent, "&a" + staff.name() + " &7rolled back &f" + count + " &7punishment(s) from &f" + args[1]);
            return;
        }
        usage(sender, "/badbans <reload|rollback>");
    }

    /**
     * A negative duration from Util.durationMillis means the text is not a duration; temporary
     * commands also reject 0, since they require a real time.
     */
    private Parsed parse(String[] args, boolean temporary) {
        if (temporary) {
            long duration = Util.durationMillis(args[1]);
            if (duration <= 0) throw new IllegalArgumentException("Invalid or missing temporary duration.");
            return new Parsed(duration, Util.join(args, 2, plugin.defaultReason()));
        }
        // An optional duration may follow the target; otherwise everything after it is the reason.
        if (args.length >= 2) {
            long duration = Util.durationMillis(args[1]);
            if (duration >= 0) return new Parsed(duration, Util.join(args, 2, plugin.defaultReason()));
        }
        // Duration 0 is used both when only the target was given and when the second word is not a
        // duration.
        return new Parsed(0, Util.join(args, 1, plugin.defaultReason()));
    }

    private void printPunishments(CommandSender sender, String title, List<Punishment> punishments) {
        sender.sendMessage(Util.color("&8&m--------------&r &cBadBans &8&m--------------"));
        sender.sendMessage(Util.color("&7" + title));
        if (punishments.isEmpty()) { sender.sendMessage(Util.color("&7No results.")); return; }
        long now = System.currentTimeMillis();
        for (Punishment punishment : punishments) {
            // The ACTIVE/INACTIVE label comes from the punishment's own current(now) check, using
            // one timestamp for the whole list.
            String status = punishment.current(now) ? "&aACTIVE" : "&7INACTIVE";
            // IP punishments may have no target name, so the IP is shown instead.
            String target = punishment.targetName() != null ? punishment.targetName() : punishment.targetIp();
            sender.sendMessage(Util.color("&8- &f" + punishment.id() + " &c" + punishment.type().display() + " " + status + " &8| &7target: &f" + target));
            // An expiry of 0 is printed as Permanent; any other value is formatted as a date.
            sender.sendMessage(Util.color("  &7reason: &f" + punishment.reason() + " &8| &7expires: &f" + (punishment.expiresAt() == 0 ? "Permanent" : Util.date(punishment.expiresAt()))));
        }
    }

    /**
     * Players are identified by UUID and name; the console and any other non-player sender get a
     * null UUID and the name "Console".
     */
    private PunishmentManager.Staff staff(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            return new PunishmentManager.Staff(player.getUniqueId(), player.getName());
        }
        return new PunishmentManager.Staff(null, "Console");
    }

    private Args stripSilent(String[] raw) {
        // The comparison ignores case, so "-S" also counts; an empty argument array is passed
        // through with silent false.
        if (raw.length > 0 && raw[raw.length - 1].equalsIgnoreCase("-s")) return new Args(Arrays.copyOf(raw, raw.length - 1), true);
        return new Args(raw, false);
    }

    private void usage(CommandSender sender, String usage) {
        sender.sendMessage(Util.color("&cUsage: &f" + usage));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The token being completed is the last argument; an empty string makes filter accept
        // every candidate.
        String current = args.length == 0 ? "" : args[args.length - 1];
        if (commandName.equals("badbans")) {
            // For /badbans the first word is the subcommand, the third word of a rollback is its
            // time, and every other position only offers "-s".
            if (args.length <= 1) return filter(Arrays.asList("reload", "rollback"), current);
            if (args.length == 3 && args[0].equalsIgnoreCase("rollback")) return filter(times(), current);
            return filter(Collections.singletonList("-s"), current);
        }
        // Only the first argument offers online names, and only for commands that take a target,
        // which excludes kickall and badbans.
        if (args.length <= 1 && expectsTarget()) return filter(onlineNames(), current);
        // Permanent ban and mute forms are included because parse accepts an optional time in the
        // second position; "-s" is added since it could also end the command there.
        if (args.length == 2 && expectsDuration()) {
            List<String> values = new ArrayList<>(times());
            values.add("-s");
            return filter(values, current);
        }
        if (commandName.equals("unwarn") && args.length == 2) return filter(Arrays.asList("all", "-s"), current);
        // Every other position offers only "-s", except on the read-only commands, which return no
        // suggestions.
        if (supportsSilent()) return filter(Collections.singletonList("-s"), current);
        return Collections.emptyList();
    }

    private boolean expectsTarget() {
        return !commandName.equals("kickall") && !commandName.equals("badbans");
    }

    private boolean expectsDuration() {
        // Plain warn is excluded because its handler never reads a duration.
        return commandName.equals("ban") || commandName.equals("ipban") || commandName.equals("tempban") || commandName.equals("tempipban")
                || commandName.equals("mute") || commandName.equals("ipmute") || commandName.equals("tempmute") || commandName.equals("tempwarn");
    }

    private boolean supportsSilent() {
        // These four commands only display data, so they produce no broadcast and have no silent
        // flag to suggest.
        return !commandName.equals("check") && !commandName.equals("history") && !commandName.equals("iphistory") && !commandName.equals("dupeip");
    }

    private List<String> onlineNames() {
        List<String> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) out.add(player.getName());
        // Names are sorted ignoring case so suggestions appear alphabetically regardless of
        // capitalisation.
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    private List<String> times() {
        // Fixed suggestion list; whether each entry parses is decided by Util.durationMillis, not
        // here.
        return Arrays.asList("10m", "30m", "1h", "6h", "12h", "1d", "7d", "30d", "perm");
    }

    private List<String> filter(List<String> values, String prefix) {
        // Matching is a case-insensitive prefix test that keeps each value's original casing and
        // order; the prefix "1" keeps "10m", "1h", "12h" and "1d".
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : values) if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) out.add(value);
        return out;
    }

    /**
     * Result of parse: the duration in the form returned by Util.durationMillis (0 when none was
     * given) and the reason text.
     */
    private static final class Parsed {
        private final long duration;
        private final String reason;

        private Parsed(long duration, String reason) {
            this.duration = duration;
            this.reason = reason;
        }
    }

    /**
     * Arguments with any trailing "-s" removed, plus whether that flag was present.
     */
    private static final class Args {
        private final String[] args;
        private final boolean silent;

        private Args(String[] args, boolean silent) {
            this.args = args;
            this.silent = silent;
        }
    }
}

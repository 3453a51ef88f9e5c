/*
 * Bootstraps the plugin and provides helpers shared by the commands and the listener. onEnable
 * writes the default config, builds and loads the LegacyStore, and only then creates the
 * PunishmentManager over it, so both exist before any command handler or listener is registered.
 * Other methods fill placeholders into configured messages, send broadcasts that respect the
 * silent flag, play a success sound, and wipe a player. A wipe resets online state and BadBans
 * data on the main thread, deletes world player files on an async task, and reports back on the
 * main thread.
 */
package it.bad0320.badbans;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

public final class BadBansPlugin extends JavaPlugin {
    private LegacyStore store;
    private PunishmentManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        store = new LegacyStore(this);
        store.load();
        manager = new PunishmentManager(this, store);
        registerCommands();
        getServer().getPluginManager().registerEvents(new BadBansListener(this, manager), this);
        getLogger().info("BadBans Legacy enabled for Minecraft " + getConfig().getString("minecraft-version", "legacy") + ".");
    }

    @Override
    public void onDisable() { if (store != null) store.close(); }

    public LegacyStore store() { return store; }
    public PunishmentManager manager() { return manager; }
    public String defaultReason() { return getConfig().getString("punishments.default-reason", "No reason specified"); }

    public String banMessage(Punishment punishment) {
        String raw = getConfig().getString("messages.ipban", "&cYou are IP banned.");
        // The IP-ban text is only the starting value: every type except IP_BAN switches to
        // messages.ban.
        if (punishment.type() != PunishmentType.IP_BAN) raw = getConfig().getString("messages.ban", "&cYou are banned.");
        return apply(raw, punishment);
    }

    public String muteMessage(Punishment punishment) {
        return apply(getConfig().getString("messages.mute", "&cYou are muted. &7Reason: &f{reason}"), punishment);
    }

    public String apply(String raw, Punishment punishment) {
        if (raw == null) raw = "";
        // Display target falls back from the name to the IP, then to the literal "unknown".
        String target = punishment.targetName() == null ? (punishment.targetIp() == null ? "unknown" : punishment.targetIp()) : punishment.targetName();
        // Placeholders are replaced literally in this order. A null reason uses the configured
        // default reason, and a null staff name shows "Console".
        String out = raw
                .replace("{target}", target)
                .replace("{reason}", punishment.reason() == null ? defaultReason() : punishment.reason())
                .replace("{staff}", punishment.staffName() == null ? "Console" : punishment.staffName())
                .replace("{id}", punishment.id())
                .replace("{date}", Util.date(punishment.createdAt()))
                .replace("{expires}", punishment.expiresAt() == 0 ? "Permanent" : Util.date(punishment.expiresAt()))
                .replace("{expires_in}", Util.remaining(punishment.expiresAt()))
                .replace("{server}", getConfig().getString("messages.server-name", "BadBans"))
                .replace("{appeal}", getConfig().getString("messages.appeal-url", "discord.example.com"));
        // Colour codes are translated after substitution, so & codes inside a reason or a name
        // become colours too.
        return Util.color(out);
    }

    public void broadcast(CommandSender sender, boolean silent, String text) {
        boolean configured = getConfig().getBoolean("punishments.broadcast", true);
        // Output is silent if the caller asked for it or if broadcasting is disabled in config.
        boolean effectiveSilent = silent || !configured;
        String prefix = Util.color(getConfig().getString("messages.prefix", "&8[&cBadBans&8] &r"));
        String silentPrefix = effectiveSilent ? Util.color(getConfig().getString("messages.silent-prefix", "&8[&7Silent&8] &r")) : "";
        String message = prefix + silentPrefix + Util.color(text);
        // The console always receives the message. In silent mode, only players holding
        // badbans.notify.silent see it, with the silent prefix added.
        Bukkit.getConsoleSender().sendMessage(message);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (effectiveSilent && !player.hasPermission("badbans.notify.silent")) continue;
            player.sendMessage(message);
        }
    }

    public void successSound(CommandSender sender) {
        if (!(sender instanceof Player)) return;
        if (!getConfig().getBoolean("sounds.punishment-success.enabled", true)) return;
        Player player = (Player) sender;
        String configured = getConfig().getString("sounds.punishment-success.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        Sound sound = resolveSound(configured);
        if (sound == null) return;
        float volume = (float) getConfig().getDouble("sounds.punishment-success.volume", 1D);
        float pitch = (float) getConfig().getDouble("sounds.punishment-success.pitch", 1D);
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private Sound resolveSound(String raw) {
        if (raw == null) return null;
        // The value is normalised before lookup: "minecraft:entity.experience_orb.pickup" becomes
        // "MINECRAFT:ENTITY_EXPERIENCE_ORB_PICKUP", and the cut after the colon leaves
        // "ENTITY_EXPERIENCE_ORB_PICKUP".
        String value = raw.trim().toUpperCase().replace('.', '_');
        int colon = value.indexOf(':');
        if (colon >= 0) value = value.substring(colon + 1);
        // Tries the configured name, then the newer and older orb-pickup enum names, and returns
        // the first one Sound.valueOf accepts. If none match it returns null and no sound plays.
        for (String name : Arrays.asList(value, "ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP")) {
            try { return Sound.valueOf(name); } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    public void wipePlayer(String rawTarget, CommandSender sender, PunishmentManager.Staff staff, boolean silent, boolean keepBadBansPunishment) {
        final PunishmentManager.ResolvedPlayer target = manager.resolvePlayer(rawTarget);
        if (target == null) {
            sender.sendMessage(Util.color("&cUnknown player: &f" + rawTarget));
            return;
        }
        // An offline target skips both the state reset and the kick, but the data wipe and file
        // deletion still run.
        Player online = Bukkit.getPlayerExact(target.name());
        if (online != null && getConfig().getBoolean("wipe.reset-online-state", true)) {
            online.closeInventory();
            online.getInventory().clear();
            online.getEnderChest().clear();
            online.setExp(0F);
            online.setLevel(0);
            online.setTotalExperience(0);
            online.setFoodLevel(20);
            online.setSaturation(5F);
            online.setExhaustion(0F);
            online.setFireTicks(0);
            online.setFallDistance(0F);
            if (getConfig().getBoolean("wipe.reset-gamemode-survival", true)) online.setGameMode(GameMode.SURVIVAL);
            // The effects are copied first because removing an effect while iterating the live
            // collection could modify it mid-loop.
            for (PotionEffect effect : new ArrayList<PotionEffect>(online.getActivePotionEffects())) online.removePotionEffect(effect.getType());
        }
        // keepBadBansPunishment suppresses both the kick and the BadBans data wipe, leaving the
        // player's punishments in place.
        if (online != null && getConfig().getBoolean("wipe.kick-if-online", true) && !keepBadBansPunishment) {
            online.kickPlayer(Util.color(getConfig().getString("messages.wipe-kick", "&cYour player data was reset by staff.")));
        }
        if (!keepBadBansPunishment && getConfig().getBoolean("wipe.clear-badbans-data", true)) manager.wipeBadBans(target.name());
        runExternalReset(target, staff);
        // File deletion runs off the main thread, after the synchronous resets and console
        // commands. The completion message and broadcast are scheduled back onto the main thread
        // with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override public void run() {
                deletePlayerFiles(target.uuid());
                Bukkit.getScheduler().runTask(BadBansPlugin.this, new Runnable() {
                    @Override public void run() {
                        sender.sendMessage(Util.color("&aWipe completed for &f" + target.name() + "&a."));
                        broadcast(sender, silent, "&c" + staff.name() + " &7wiped &f" + target.name());
                    }
                });
            }
        });
    }

    private int deletePlayerFiles(UUID uuid) {
        // Returns how many files were removed across all worlds. It deletes .dat and .dat_old from
        // playerdata, and stats and advancements JSON only if their flags are set.
        if (!getConfig().getBoolean("wipe.delete-player-files", true)) return 0;
        int deleted = 0;
        String id = uuid.toString();
        for (World world : Bukkit.getWorlds()) {
            File root = world.getWorldFolder();
            deleted += delete(new File(root, "playerdata/" + id + ".dat"));
            deleted += delete(new File(root, "playerdata/" + id + ".dat_old"));
            if (getConfig().getBoolean("wipe.delete-stats", true)) deleted += delete(new File(root, "stats/" + id + ".json"));
            if (getConfig().getBoolean("wipe.delete-advancements", true)) deleted += delete(new File(root, "advancements/" + id + ".json"));
        }
        return deleted;
    }

    private int delete(File file) {
        // Counts a file only when the path is a regular file and the delete succeeds. A
        // SecurityException counts as 0 instead of aborting the loop.
        try { return file.isFile() && file.delete() ? 1 : 0; }
        catch (SecurityException exception) { return 0; }
    }

    private void runExternalReset(PunishmentManager.ResolvedPlayer target, PunishmentManager.Staff staff) {
        if (!getConfig().getBoolean("wipe.external-rank-reset.enabled", false)) return;
        String required = getConfig().getString("wipe.external-rank-reset.required-plugin", "LuckPerms");
        // A null or empty required-plugin value skips the check. Otherwise, if the named plugin is
        // not enabled, none of the commands run.
        if (required != null && !required.isEmpty() && !Bukkit.getPluginManager().isPluginEnabled(required)) return;
        for (String raw : getConfig().getStringList("wipe.external-rank-reset.commands")) {
            if (raw == null || raw.trim().isEmpty()) continue;
            // The placeholders {player}, {uuid} and {staff} are filled per command. A leading
            // slash is stripped because dispatchCommand takes the command without it.
            String command = raw.replace("{player}", target.name()).replace("{uuid}", target.uuid().toString()).replace("{staff}", staff.name());
            if (command.startsWith("/")) command = command.substring(1);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }
    }

    private void registerCommands() {
        String[] names = {"ban", "ipban", "tempban", "tempipban", "unban", "unbanip", "mute", "tempmute", "unmute", "ipmute", "unipmute", "warn", "tempwarn", "unwarn", "kick", "kickall", "check", "history", "iphistory", "dupeip", "wipe", "badbans"};
        for (String name : names) {
            PluginCommand command = getCommand(name);
            // getCommand returns null for names not declared in the plugin descriptor, so those
            // names are skipped. Each declared command gets its own handler, which knows the
            // command's name.
            if (command != null) {
                BadBansCommand handler = new BadBansCommand(this, name);
                command.setExecutor(handler);
                command.setTabCompleter(handler);
            }
        }
    }
}

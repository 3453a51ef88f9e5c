/*
 * Types player and staff lines into the shared server and matches the kick, chat, message and
 * login-refused lines that come back. The store is shared and the method order is not fixed, so
 * each method uses its own names and its own 10.N.0.x address block; one method's punishments then
 * never reach another's players.
 */
package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * PLAN.md jobs 2 to 11 for the legacy part, typed into one console server; each job uses its own
 * players.
 */
class JobsTest extends ConsoleTest {
    @Test
    void banKicksBroadcastsAndRefusesLoginWhileSilentReachesOnlyNotifiedPlayers() {
        // Sam is made op so he may issue /ban. The silent checks below also rely on him getting
        // silent notices while the unopped Dan gets none.
        run("join Bob 10.2.0.1", "join Sam 10.2.0.2", "op Sam", "join Eve 10.2.0.3");
        List<String> out = run("as Sam /ban Bob 1d grief");
        // The non-silent notice reaches Eve, an ordinary player, while the sound goes to the staff
        // member who issued the ban.
        has(out, "[kick Bob] §cYou are banned.", "[sound Sam] ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.0",
                "[to Eve] §8[§cBadBans§8] §r§cSam §7applied §cban §7to §fBob");
        // Rejoining from the same address is refused at pre-login with the ban message.
        has(run("join Bob 10.2.0.1"), "[login refused] Bob: §cYou are banned.");

        // The -s flag adds the Silent prefix and sends the notice to the console and to Sam.
        out = run("/tempban Eve 1h spam -s");
        has(out, "[kick Eve]", "[console] §8[§cBadBans§8] §r§8[§7Silent§8] §r§cConsole §7applied", "[to Sam] §8[§cBadBans§8] §r§8[§7Silent");
        run("join Dan 10.2.0.4");
        out = run("/tempban Sam 1h x -s");
        assertEquals(0, count(out, "[to Dan]"), out.toString());
        // The one-hour temporary ban is still current, so Eve stays out.
        has(run("join Eve 10.2.0.3"), "[login refused] Eve");
    }

    @Test
    void ipBanKicksEveryoneOnTheAddressAndRefusesItsLogins() {
        run("join Ann 10.3.0.1", "join Alt 10.3.0.1", "join Ned 10.3.0.2");
        List<String> out = run("/ipban Ann vpn");
        has(out, "§aCreated §fip ban §afor §f10.3.0.1 §7#IPBN", "[kick Ann] §cYou are IP banned.", "[kick Alt] §cYou are IP banned.");
        assertEquals(0, count(out, "[kick Ned]"));
        // Zed never joined before, but the address alone refuses him.
        has(run("join Zed 10.3.0.1"), "[login refused] Zed: §cYou are IP banned.");
        has(run("/tempipban 10.3.0.2 1h"), "[kick Ned]");
        has(run("join Ned 10.3.0.2"), "[login refused] Ned");
    }

    @Test
    void unbanAndUnbanIpLetPlayersBackIn() {
        // Uma is kicked by her account ban and Uli by his IP ban, so both are offline. No one uses
        // 10.4.0.3.
        run("join Uma 10.4.0.1", "join Uli 10.4.0.2", "/ban Uma", "/ipban Uli", "/tempipban 10.4.0.3 1h");
        has(run("/unban Uma"), "§aRemoved §f1 §aban punishment(s) from §fUma");
        has(run("join Uma 10.4.0.1"), "Uma joined the game");
        // Uli is offline: the address comes from the IP history.
        has(run("/unbanip Uli"), "§aRemoved §f1 §aip ban punishment(s) linked to §fUli");
        has(run("join Uli 10.4.0.2"), "Uli joined the game");
        has(run("/unbanip 10.4.0.3"), "linked to §f10.4.0.3");
        has(run("join Una 10.4.0.3"), "Una joined the game");
        // The ban was already lifted, so a second unban finds nothing.
        has(run("/unban Uma"), "§cNo active ban found for §fUma");
    }

    @Test
    void mutesBlockChatUntilLifted() {
        run("join Mia 10.5.0.1", "join Mo 10.5.0.1", "join Max 10.5.0.2");
        run("/mute Mia spam");
        List<String> out = run("chat Mia hi", "chat Mo hello");
        has(out, "[to Mia] §cYou are muted. §7Reason: §fspam", "[chat] Mo: hello");
        // Mia's account mute leaves Mo, on the same address, free to chat.
        assertEquals(0, count(out, "[chat] Mia"));
        has(run("/unmute Mia", "chat Mia back"), "[chat] Mia: back");

        run("/tempmute Max 10m caps");
        has(run("chat Max HI"), "[to Max] §cYou are muted. §7Reason: §fcaps");
        run("/ipmute Mo ads");
        out = run("chat Mia a", "chat Mo b", "chat Max c");
        has(out, "[to Mia] §cYou are muted. §7Reason: §fads", "[to Mo] §cYou are muted. §7Reason: §fads");
        // /unipmute resolves Mia's address and lifts the IP mute that covers Mo, and /unmute lifts
        // Max's own temporary mute.
        has(run("/unipmute Mia", "/unmute Max", "chat Mo ok", "chat Max ok"), "[chat] Mo: ok", "[chat] Max: ok");
    }

    @Test
    void thirdActiveWarningBansAutomaticallyAndUnwarnLiftsWarnings() {
        run("join Wes 10.6.0.1");
        // The expected id starts with the name upper-cased and padded with X to four letters.
        has(run("/warn Wes one"), "§aWarned §fWes §7#WESX");
        run("/tempwarn Wes 1d two");
        // The 1-day temporary warning still counts as active, so this third warning sets off the
        // automatic 1-day ban.
        List<String> out = run("/warn Wes three");
        has(out, "[kick Wes] §cYou are banned.", "§cAutomatic 1 day ban triggered for §fWes", "automatically banned: §fToo many warnings reached");
        has(run("join Wes 10.6.0.1"), "[login refused] Wes");
        // Without an id, unwarn removes all three warnings. The following "all" then finds none.
        has(run("/unwarn Wes"), "§aRemoved §f3 §awarning(s) from §fWes");
        has(run("/unwarn Wes all"), "§cNo matching warnings found.");
    }

    @Test
    void kickIsKeptInHistoryAndKickAllEmptiesTheServer() {
        run("join Kim 10.7.0.1", "join Kip 10.7.0.2");
        has(run("/kick Kim rude words"), "[kick Kim] §cYou were kicked.", "[kick Kim] §7Reason: §frude words");
        // A kick is stored as an inactive record with its reason.
        has(run("/history Kim"), "§ckick §7INACTIVE §8| §7target: §fKim", "§7reason: §frude words");
        has(run("/kick Kim"), "§cPlayer is not online.");
        run("join Kim 10.7.0.1");
        // Players left online by other methods are kicked too, so only the two named kicks are
        // checked.
        List<String> out = run("/kickall restart");
        has(out, "[kick Kim] §7Reason: §frestart", "[kick Kip] §7Reason: §frestart", "§aKicked §f");
    }

    @Test
    void lookupsShowActivePunishmentsHistoryIpsAndSharedAccounts() {
        run("join Lou 10.8.0.1", "join Lia 10.8.0.1", "/ban Lia", "quit Lou", "join Lou 10.8.0.1", "/warn Lou late", "/ipmute 10.8.0.1");
        List<String> out = run("/check Lou");
        has(out, "§7Active punishments for Lou", "§cwarn §aACTIVE", "§cip mute §aACTIVE §8| §7target: §f10.8.0.1");
        has(run("/history Lia"), "§cban §aACTIVE §8| §7target: §fLia");
        has(run("/iphistory Lou"), "§8- §fLou §710.8.0.1", "§7logins: §f2");
        out = run("/iphistory 10.8.0.1");
        has(out, "§fLou §710.8.0.1", "§fLia §710.8.0.1");
        out = run("/dupeip Lou");
        // dupeip lists each account seen on Lou's address, tagged by its own ban or the address
        // mute.
        has(out, "§8- §cBANNED §fLia §8(§710.8.0.1§8)", "§8- §eMUTED §fLou");
        // Ghost never joined, so there is no address history or player record for him.
        has(run("/dupeip Ghost", "/check Ghost"), "§cUnknown IP for: Ghost", "§cUnknown player: Ghost");
    }

    @Test
    void wipeResetsTheOnlinePlayerKicksDeletesFilesAndClearsRecords() {
        run("join Will 10.9.0.1", "/mute Will");
        has(run("/wipe Will"), "[kick Will] §cYour player data was reset by staff.");
        // The wipe finishes after the file-delete delay, so this waits up to 5 seconds for its
        // line.
        server.await("§aWipe completed for §fWill", 5000);
        List<String> out = run("state Will");
        has(out, "level=0", "gamemode=SURVIVAL", "items=[]", "enderchest=[]", "effects=[]", "files=[]");
        // The wipe also cleared Will's mute record and his address history.
        has(run("/history Will", "/iphistory Will"), "§7No results.", "§cUnknown player: Will");
    }

    @Test
    void reloadReadsTheEditedConfigSoBansWipeAndRollbackLiftsAStaffMembersWork() throws Exception {
        File config = new File(run, "plugins/BadBans/config.yml");
        String original = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // String replace changes every four-space "enabled: false" line, not only one. The
        // unedited text is kept so the shipped settings can be restored.
        String edited = original.replace("wipe-on-ban: false", "wipe-on-ban: true")
                .replace("    enabled: false", "    enabled: true").replace("required-plugin: LuckPerms", "required-plugin: \"\"")
                .replace("commands: []", "commands: [\"/lp user {player} clear\"]");
        Files.write(config.toPath(), edited.getBytes(StandardCharsets.UTF_8));
        has(run("/badbans reload"), "§aBadBans configuration reloaded.");
        run("join Pia 10.10.0.1");
        // The reset command runs with {player} filled in and is dispatched without its leading
        // slash.
        has(run("/ban Pia"), "[kick Pia]", "[dispatch] lp user Pia clear");
        server.await("§aWipe completed for §fPia", 5000);
        has(run("state Pia", "join Pia 10.10.0.1"), "files=[]", "[login refused] Pia");
        // Restoring the file and reloading keeps wipe-on-ban off for the other methods that share
        // this server.
        Files.write(config.toPath(), original.getBytes(StandardCharsets.UTF_8));
        run("/badbans reload");

        run("join Rob 10.10.0.2", "op Rob", "join Qin 10.10.0.3", "as Rob /mute Qin", "as Rob /warn Qin");
        // Rob's mute and warning on Qin both fall inside the last hour, so both are lifted.
        has(run("/badbans rollback Rob 1h"), "§aRolled back §f2 §apunishment(s) from staff §fRob");
        has(run("chat Qin free"), "[chat] Qin: free");
        has(run("/badbans rollback Rob abc", "/badbans rollback"), "§cInvalid duration: abc", "§cUsage: §f/badbans rollback <staff> [time] [-s]");
        run("join Ray 10.10.0.4");
        // Ray is not op, so both commands are refused.
        has(run("as Ray /badbans reload", "as Ray /ban Qin"), "[to Ray] §cYou do not have permission to use this command.");
    }

    @Test
    void tabSuggestsOnlineNamesTimesAndFlags() {
        run("join Tia 10.11.0.1", "join Tom 10.11.0.2");
        assertEquals("[[tab] Tia, Tom]", server.run("tab /ban T").toString());
        // Only the times starting with "1" are offered.
        assertEquals("[[tab] 10m, 1h, 12h, 1d]", server.run("tab /tempmute Tia 1").toString());
        assertEquals("[[tab] all, -s]", server.run("tab /unwarn Tia ").toString());
        assertEquals("[[tab] reload, rollback]", server.run("tab /badbans r").toString());
        assertEquals("[[tab] 30m, 30d]", server.run("tab /badbans rollback Tia 3").toString());
        assertEquals("[[tab] -s]", server.run("tab /warn Tia ").toString());
        // A command with no flag or argument left to complete gives an empty list.
        assertEquals("[[tab] ]", server.run("tab /check Tia ").toString());
        assertEquals("[[tab] ]", server.run("tab Tia /ban ").toString());
    }
}

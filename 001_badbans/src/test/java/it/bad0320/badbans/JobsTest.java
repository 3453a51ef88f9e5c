/*
 * Drives the plugin through one shared TestServer with script lines ("join", "op", "quit", "as X
 * /cmd", "chat", "sleep", "tab", "state"), then checks the lines the server printed: kicks,
 * refused logins, messages to players, broadcasts, sounds and dispatched commands. The server is
 * started once for the whole class and stopped after the last test, so punishments and logins
 * carry over from one test to the next. The tests therefore mostly use their own player names and
 * their own 10.x subnet, so that a ban or mute in one test does not reach another test's players.
 * Staff is opped and joined first, and most staff broadcasts are checked in Staff's "[to Staff]"
 * lines.
 */
package it.bad0320.badbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 2 to 12 typed into one console server, each with its own players and IPs. "P" is the
 * message prefix.
 */
class JobsTest {
    /**
     * Expected output is compared after "&" codes have become section-sign codes, so the prefix is
     * written in that form.
     */
    private static final String P = "§8[§cBadBans§8] §r";
    /**
     * JUnit creates this one folder before start() runs, and every test shares it as the server's
     * run folder.
     */
    @TempDir
    static File runFolder;
    /**
     * Static so that every test method drives the same running server.
     */
    static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer(runFolder);
        // Staff must be an operator and online before the tests run, because they expect staff
        // notices and "as Staff" commands.
        s.run("op Staff", "join Staff 10.0.0.1");
    }

    @AfterAll
    static void stop() {
        s.server.stop();
    }

    @Test
    void banAndTempbanKickBroadcastAndRefuseLogin() {
        // A command without "as X" is run from the console, as the "[console]" line at 357 shows;
        // this ban is issued by Staff.
        s.run("join Bob 10.1.0.2", "join Eve 10.1.0.3", "as Staff /ban Bob griefing hard");
        s.expect("[kick Bob] §7Reason: §fgriefing hard");
        s.expect("[to Staff] " + P + "§aApplied §fban §ato §fBob");
        s.expect("[to Eve] " + P + "§fBob §7received §cban §7from §fStaff");
        s.expect("[sound Staff] ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.2");
        // The same name and IP joining again must be refused at login rather than kicked
        // afterwards.
        s.run("join Bob 10.1.0.2");
        s.expect("[login refused] Bob: §cYou are banned");

        // The "-s" flag makes the punishment silent: the console and Staff still see a "[Silent]"
        // notice, and Eve, who was never opped, sees nothing.
        s.run("join Carl 10.1.0.4", "/tempban Carl 1h spam -s");
        s.expect("[console] " + P + "§8[Silent] §fCarl §7received §cban");
        s.expect("[to Staff] " + P + "§8[Silent] §fCarl");
        s.expect("[kick Carl] §7Expires: ");
        s.expectNone("[to Eve] " + P + "§8[Silent]");
        s.run("join Carl 10.1.0.4");
        s.expect("[login refused] Carl: §7Reason: §fspam");
    }

    @Test
    void ipbanKicksEveryoneOnTheIpWhateverItsSpelling() {
        s.run("join Dan 10.2.0.5", "join Dan2 10.2.0.5", "join Fay 10.2.0.9", "/ipban Dan proxy");
        s.expect("[kick Dan2] §cYour IP is banned");
        s.expect("[kick Dan] §cYour IP is banned");
        s.run("join Other 10.2.0.5");
        s.expect("[login refused] Other: §cYour IP is banned");

        s.run("/tempipban ::ffff:10.2.0.9 2h alt");
        s.expect("§aApplied §fip-ban §ato §f10.2.0.9");
        s.expect("[kick Fay] §7Reason: §falt");
        s.run("join Fay 10.2.0.9");
        s.expect("[login refused] Fay: ");
    }

    @Test
    void unbanAndUnbanipLetThePlayerBackIn() {
        s.run("join Gus 10.3.0.1", "join Hal 10.3.0.2", "/ban Gus x", "/ipban 10.3.0.2");
        s.expect("[kick Gus]");
        s.expect("[kick Hal]");
        s.run("/unban Gus");
        s.expect("§aRemoved §f1 §aban from §fGus");
        s.run("/unbanip 0:0:0:0:0:ffff:a03:2 -s");
        s.expect("§aRemoved §f1 §aip-ban from §f10.3.0.2");
        s.run("join Gus 10.3.0.1", "join Hal 10.3.0.2");
        s.expect("Gus joined the game");
        s.expect("Hal joined the game");
        // A second unban finds nothing left to remove, so it gives the "No active ban" message.
        s.run("/unban Gus");
        s.expect("§cNo active ban found for §fGus");
    }

    @Test
    void mutesBlockChatAndListedCommandsUntilLifted() {
        // The sleep lets the logins' own mute-cache refresh finish before the first mute.
        s.run("join Mia 10.4.0.1", "join Pat 10.4.0.1", "join Ned 10.4.0.2", "join Ola 10.4.0.2", "sleep 300", "/mute Mia spamming");
        s.expect("§aApplied §fmute §ato §fMia");
        // run returns the lines the step printed, and the first one must be the mute notice sent
        // back to Mia instead of her chat.
        assertTrue(s.run("chat Mia hello").get(0).startsWith("[to Mia] §cYou are muted. §7Reason: §fspamming §7Expires: §fPermanent"));
        s.expectNone("[chat] Mia: hello");
        // Blocked commands match regardless of case and with a "minecraft:" namespace prefix.
        assertTrue(s.run("as Mia /MSG Pat hi").get(0).startsWith("[to Mia] §cYou are muted."));
        assertTrue(s.run("as Mia /minecraft:msg Pat hi").get(0).startsWith("[to Mia] §cYou are muted."));
        // Pat shares Mia's IP, but a player mute does not follow the IP, so Pat's chat goes
        // through.
        assertEquals("[chat] Pat: hi", s.run("chat Pat hi").get(0));
        s.run("/unmute Mia");
        s.expect("§aRemoved §f1 §amute from §fMia");
        assertEquals("[chat] Mia: back", s.run("chat Mia back").get(0));

        s.run("/tempmute Ned 10m caps");
        s.expect("§aApplied §fmute §ato §fNed");
        assertTrue(s.run("chat Ned HI").get(0).contains("§fcaps"));
        // The IP mute covers both Ned and Ola, who share 10.4.0.2.
        s.run("/ipmute 10.4.0.2 1h ipspam");
        s.expect("§aApplied §fip-mute §ato §f10.4.0.2");
        // Lifting Ned's player mute leaves the IP mute in place, so the next chat shows the
        // "ipspam" reason.
        s.run("/unmute Ned");
        s.expect("§aRemoved §f1 §amute from §fNed");
        assertTrue(s.run("chat Ned still").get(0).contains("§fipspam"));
        assertTrue(s.run("chat Ola hi").get(0).contains("§fipspam"));
        // /unipmute accepts a player name and looks up that player's IP to find the IP mute.
        s.run("/unipmute Ola");
        s.expect("§aRemoved §f1 §aip-mute from §fOla");
        assertEquals("[chat] Ola: free", s.run("chat Ola free").get(0));
    }

    @Test
    void warningsAutoBanAtTheThresholdAndUnwarnRemovesThem() {
        s.run("join Wes 10.5.0.1", "/warn Wes language");
        // The punishment id (for example "#WSXX1234") is taken from the confirmation line so that
        // /unwarn can remove just this warning.
        String first = id(s.expect("§aWarned §fWes"));
        s.run("/tempwarn Wes 1h spam -s");
        s.expect("§8[Silent] §fWes §7was warned by §fCONSOLE");
        s.run("/unwarn Wes " + first);
        s.expect("§aRemoved §f1 §awarning(s) from §fWes");
        // With the first warning removed, the tempwarn and "a" leave two active warnings and no
        // kick; "b" makes the third, which triggers the automatic 1d ban.
        s.run("/warn Wes a");
        s.expect("§aWarned §fWes");
        s.expectNone("[kick Wes]");
        s.run("/warn Wes b");
        s.expect("[kick Wes] §7Reason: §fToo many warnings reached");
        s.expect(P + "§cWes reached the warning limit and was banned for §f1d");
        // Without an id, /unwarn removes all remaining warnings: the tempwarn, "a" and "b" give
        // the count of 3.
        s.run("/unwarn Wes");
        s.expect("§aRemoved §f3 §awarning(s) from §fWes");
    }

    @Test
    void kickIsKeptInHistoryAndKickallKicksEveryone() {
        s.run("join Kim 10.6.0.1", "/kick Kim afk too long");
        s.expect("[kick Kim] §7Reason: §fafk too long");
        s.expect(P + "§fKim §7was kicked by §fCONSOLE§7: §fafk too long");
        s.run("sleep 300", "/history Kim");
        // A kick is never active, so Text.formatStatus shows it as "Removed".
        s.expect("§ckick §7Removed §7target: §fKim");
        s.run("join Lou 10.6.0.2", "/kickall restart");
        s.expect("[kick Lou] §cEveryone was kicked.");
        // /kickall also removes Staff, who joins again at 452 so that later tests still get "[to
        // Staff]" lines.
        s.expect("[kick Staff] §cEveryone was kicked.");
        s.run("join Staff 10.0.0.1");
    }

    @Test
    void checkHistoryIphistoryAndDupeipListWhatIsStored() {
        // Ben joins from .1, quits and comes back from .2, so two IPs are stored for him. Cid
        // shares .1 with Ann.
        s.run("join Ann 10.7.0.1", "join Ben 10.7.0.1", "quit Ben", "join Ben 10.7.0.2", "join Cid 10.7.0.1", "sleep 300",
                "/mute Cid 1h x", "/ban Ben y");
        s.expect("§aApplied §fban §ato §fBen");
        s.run("/check Cid");
        s.expect("§cmute §7Active §7target: §fCid");
        s.run("/history Ben");
        s.expect("§cban §7Active §7target: §fBen");
        s.run("/iphistory Ben");
        s.expect("§fBen §7(" + uuid("Ben") + ") §c10.7.0.2");
        s.expect("§fBen §7(" + uuid("Ben") + ") §c10.7.0.1");
        s.run("/iphistory ::ffff:10.7.0.1");
        s.expect("§fCid §7(");
        s.run("/dupeip Ann");
        s.expect("§7Accounts on the IP of §fAnn§7: §f3 §7(§a2 online§7)");
        s.expect("§8- §6Cid §710.7.0.1");
        s.expect("§8- §cBen §710.7.0.1");
        s.expect("§8- §aAnn §710.7.0.1");
    }

    @Test
    void wipeResetsThePlayerAndWipeOnBanFollowsABan() throws Exception {
        s.run("join Wil 10.8.0.1", "sleep 300", "/mute Wil x");
        s.expect("§aApplied §fmute §ato §fWil");
        s.run("/wipe Wil");
        // The wipe runs a rank command for the player's offline UUID, the one worked out by
        // uuid().
        s.expect("[dispatch] lp user " + uuid("Wil") + " clear");
        s.expect("[kick Wil] §cYour player data was wiped by §fCONSOLE");
        s.expect("§aWiped §fWil§a: §f3 §afiles deleted, §f0 §afailed, §f2 §aBadBans rows cleared, §f1 §arank commands run, online: §fyes");
        // "state" prints the player's stored stats and files, which must be back to the defaults.
        s.run("state Wil");
        s.expect("level=0 exp=0.0 totalExp=0 food=20");
        s.expect("gamemode=SURVIVAL");
        s.expect("files=[]");
        s.run("/history Wil");
        s.expect(P + "§7No results found.");

        s.editAndReload("config.yml", "wipe-on-ban: false", "wipe-on-ban: true");
        s.run("join Tom 10.8.0.2", "/ban Tom 1d cheating");
        s.expect("§aAuto-wipe after ban of §fTom§a: §f3 §afiles deleted, §f1 §arank commands run.");
        s.run("state Tom", "/history Tom");
        s.expect("files=[]");
        // The auto-wipe clears the player's files but keeps the ban that caused it.
        s.expect("§cban §7Active §7target: §fTom");
        s.editAndReload("config.yml", "wipe-on-ban: true", "wipe-on-ban: false");
    }

    @Test
    void badbansReloadAndRollbackNeedTheirPermissions() throws Exception {
        s.run("join Rex 10.9.0.1", "op Opal", "join Opal 10.9.0.2", "sleep 300", "/badbans");
        // /badbans with no arguments prints the version and whether multi-server sync is on.
        s.expect("§cBadBans §7v1.0.0 §8| §7multi-server: §ffalse");
        s.run("as Rex /badbans reload");
        s.expect("[to Rex] §cYou do not have permission");
        // The changed reload message shows that the reload really read messages.yml again. The
        // edit is not undone.
        s.editAndReload("messages.yml", "reloaded: '&aBadBans reloaded.'", "reloaded: '&aReloaded again.'");
        s.run("as Opal /badbans reload");
        s.expect("[to Opal] " + P + "§aReloaded again.");

        s.run("as Opal /ban Rex abuse", "as Opal /warn Rex rude");
        s.expect("[kick Rex]");
        s.expect("§aWarned §fRex");
        // A rollback window of "0m" is refused with the usage line.
        s.run("/badbans rollback Opal 0m");
        s.expect("§cUsage: §f/badbans rollback <staff> [time] [-s]");
        // The rollback lifts both of Opal's punishments made within the last hour, the ban and the
        // warning, so Rex can join again.
        s.run("/badbans rollback Opal 1h");
        s.expect("§aRolled back §f2 §apunishment(s) made by §fOpal");
        s.run("join Rex 10.9.0.1");
        s.expect("Rex joined the game");
    }

    @Test
    void tabCompletesPlayersTimesSubcommandsAndSilent() {
        s.run("join Quinn 10.10.0.1", "tab /ban Qu");
        s.expect("[tab] Quinn");
        s.run("tab /tempban Quinn 1");
        // Only the time suggestions that start with the typed "1" are offered.
        s.expect("[tab] 10m, 1h, 12h, 1d");
        s.run("tab /badbans ");
        s.expect("[tab] reload, rollback");
        s.run("tab /badbans rollback Staff ");
        s.expect("[tab] 10m, 30m, 1h, 6h, 12h, 1d, 7d, 30d, perm");
        s.run("tab /unwarn Quinn ");
        s.expect("[tab] all, -s");
        s.run("tab /kick Quinn -");
        s.expect("[tab] -s");
    }

    @Test
    void webPageAndApiNeedTheTokenAndATarget() throws Exception {
        // The reason "<script>" is used to check HTML escaping on the web page at 550.
        s.run("join Web 10.11.0.1", "/ban Web <script>");
        s.expect("§aApplied §fban §ato §fWeb");
        // Without a token, or with a wrong one, the request gets 401. With the right token but no
        // target, it gets 400 and a JSON error.
        assertEquals(401, get("/api/punishments?target=Web").statusCode());
        assertEquals(401, get("/?token=wrong&target=Web").statusCode());
        HttpResponse<String> missing = get("/api/punishments?token=t0ken");
        assertEquals(400, missing.statusCode());
        assertEquals("{\"error\":\"missing target\"}", missing.body());
        HttpResponse<String> api = get("/api/punishments?token=t0ken&target=Web");
        assertEquals(200, api.statusCode());
        assertTrue(api.body().contains("\"type\":\"BAN\",\"targetUuid\":\"" + uuid("Web") + "\",\"targetName\":\"Web\",\"targetIp\":\"10.11.0.1\""), api.body());
        String page = get("/?token=t0ken&target=Web").body();
        // The reason comes out through Text.escapeHtml, and the status cell's class is the
        // lowercased status text.
        assertTrue(page.contains("<td>ban</td><td class='active'>Active</td><td>Web</td><td>&lt;script&gt;</td>"), page);
        assertTrue(get("/api/punishments?token=t0ken&target=%3A%3Affff%3A10.11.0.1").body().contains("\"targetName\":\"Web\""));
    }

    @Test
    void targetsResolveFromOnlinePlayersOrStoredLoginsOtherwiseTheyAreUnknown() {
        // After Ivy quits, the lowercase "ivy" still resolves from her stored login, and her
        // stored IP is then used for /ipban.
        s.run("join Ivy 10.12.0.1", "quit Ivy", "sleep 300", "/mute ivy 1d");
        s.expect("§aApplied §fmute §ato §fIvy");
        s.run("/ipban ivy");
        s.expect("§aApplied §fip-ban §ato §f10.12.0.1");
        s.run("/ban Nobody");
        s.expect(P + "§cUnknown player: §fNobody");
        s.run("/ipban Nobody");
        s.expect(P + "§cNo IP known for §fNobody");
        s.run("/unbanip Nobody");
        s.expect(P + "§cNo IP known for §fNobody");
        s.run("/dupeip Nobody");
        s.expect(P + "§cUnknown player: §fNobody");
        s.run("/kick Nobody");
        s.expect(P + "§cUnknown player: §fNobody");
    }

    @Test
    void missingOrBadArgumentsGiveTheUsage() {
        // Each command is missing a required argument or has a bad one, and each must answer with
        // its own usage line.
        s.run("/ban", "/tempban Eve", "/tempipban", "/unwarn", "/iphistory", "/wipe", "/badbans rollback", "/badbans what");
        for (String usage : new String[] {"/ban <player> [time] [reason] [-s]", "/tempban <player> <time> [reason] [-s]",
                "/tempipban <player|IP> <time> [reason] [-s]", "/unwarn <player> [id|all] [-s]", "/iphistory <player|IP>",
                "/wipe <player> [-s]", "/badbans rollback <staff> [time] [-s]", "/badbans <reload|rollback>"}) {
            s.expect(P + "§cUsage: §f" + usage);
        }
        // "soon" is no valid duration, so /tempmute answers with a separate message that has no
        // prefix.
        s.run("/tempmute Eve soon");
        s.expect("[console] §cInvalid or missing temporary duration.");
    }

    private static String id(String line) {
        // Ids are "#", then four capital letters or digits, then four digits, as RulesTest also
        // checks.
        Matcher matcher = Pattern.compile("#[A-Z0-9]{4}\\d{4}").matcher(line);
        assertTrue(matcher.find(), line);
        return matcher.group();
    }

    private static UUID uuid(String name) {
        // The name-based UUID that an offline-mode server gives a player, so expected UUIDs can be
        // computed without any lookup.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Each call builds a new client and sends a plain GET to the plugin's web server on
        // localhost.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + s.webPort + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}

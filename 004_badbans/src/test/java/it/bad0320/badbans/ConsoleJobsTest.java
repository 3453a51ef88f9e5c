/*
 * Drives the plug-in by sending console lines such as "join", "as", "chat", "tab", "sleep" and
 * slash commands to the single server that TestServers starts for the class. Each check reads
 * either the lines that run() returns, printed while the command ran, or output awaited later for
 * results that arrive off the main thread. Each test also keeps to its own 10.3.x subnet, so bans
 * on one IP do not refuse another test's logins. The web test calls the HTTP interface on webPort,
 * using the token that TestServers writes into config.yml.
 */
package it.bad0320.badbans;

import static it.bad0320.badbans.TestServers.after;
import static it.bad0320.badbans.TestServers.awaitCount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Jobs 2 to 12 on SQLite, typed into one stand-in server as console lines. Each test uses players
 * of its own, so the tests do not depend on each other.
 */
class ConsoleJobsTest extends TestServers {
  /**
   * Prefix that marks a silent broadcast. The ban test expects it to reach staff and the console
   * but not an ordinary player.
   */
  private static final String SILENT = "§8[Silent] ";

  private static String run(String... lines) {
    // Returns only what was printed while these lines ran, so output produced later must be
    // awaited instead.
    return TestServers.run(server, lines);
  }

  private static String await(String text) {
    // Waits up to 10 000 ms for a line containing the text. Used for kicks, broadcasts and storage
    // results that come after the command returns.
    return server.await(text, 10_000L);
  }

  @Test
  void banKicksBroadcastsAndRefusesLogin() {
    // Staff is made an operator so that it receives staff broadcasts; Plain is not, and serves to
    // check what ordinary players see.
    run("join Bart 10.3.0.1", "join Bert 10.3.0.4", "join Staff 10.3.0.2", "op Staff", "join Plain 10.3.0.3");
    run("as Staff /tempban Bart 1h grief -s");
    await("[kick Bart] §7Reason: §fgrief");
    await("[to Staff] §8[§cBadBans§8] §r§aApplied §fban §ato §fBart");
    await("[sound Staff] ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.2");
    await("[console] §8[§cBadBans§8] §r" + SILENT + "§fBart §7received §cban");
    await("[to Staff] §8[§cBadBans§8] §r" + SILENT + "§fBart");
    // A command typed without "as" comes from the console, so the broadcast names CONSOLE as the
    // staff member.
    run("/ban Bert cheating");
    await("[to Plain] §8[§cBadBans§8] §r§fBert §7received §cban §7from §fCONSOLE");
    // Absence cannot be awaited, so the whole output is searched for a silent line sent to Plain.
    assertFalse(String.join("\n", server.output()).contains("[to Plain] §8[§cBadBans§8] §r" + SILENT));
    // The one-hour ban is still active at this point, so the same account is refused at login.
    assertTrue(run("join Bart 10.3.0.1").contains("[login refused] Bart: §cYou are banned from"));
    assertTrue(run("join Bert 10.3.0.4").contains("[login refused] Bert: §7Expires: §fPermanent §8(Permanent)"));
  }

  @Test
  void ipBanKicksEveryoneOnTheIpAndRefusesIt() {
    // Both accounts share one IP. The test expects an IP ban given by player name to cover that IP
    // and kick both accounts.
    run("join IpOne 10.3.1.1", "join IpTwo 10.3.1.1", "/ipban IpOne vpn");
    await("[kick IpOne] §cYour IP is banned");
    await("[kick IpTwo] §7Reason: §fvpn");
    assertTrue(run("join IpThree 10.3.1.1").contains("[login refused] IpThree: §cYour IP is banned"));
    // An IP can be banned directly, with nobody online on it.
    run("/tempipban 10.3.1.9 2h proxy");
    await("Applied §fip-ban §ato §f10.3.1.9");
    assertTrue(run("join IpFour 10.3.1.9").contains("[login refused] IpFour: §7Reason: §fproxy"));
  }

  @Test
  void unbanAndUnbanIpLetThemBackIn() {
    run("join Ulf 10.3.8.1", "/ban Ulf x", "/ipban 10.3.8.2 y");
    await("§fUlf §7received §cban");
    await("§f10.3.8.2 §7received §cip-ban");
    run("/unban Ulf", "/unbanip 10.3.8.2");
    await("§aRemoved §f1 §aban from §fUlf");
    await("§aRemoved §f1 §aip-ban from §f10.3.8.2");
    assertTrue(run("join Ulf 10.3.8.1").contains("Ulf joined the game"));
    // Uma has never joined before, so her login tests only the lifted IP ban.
    assertTrue(run("join Uma 10.3.8.2").contains("Uma joined the game"));
    run("/unban Ulf");
    // A second unban finds nothing active and reports that instead.
    await("§cNo active ban found for §fUlf");
  }

  @Test
  void muteBlocksChatAndListedCommandsUntilLifted() {
    // The sleep lets the logins' own mute-cache refresh finish before the mute.
    run("join Mia 10.3.2.1", "join Moe 10.3.2.1", "sleep 300", "/mute Mia spam");
    await("Applied §fmute §ato §fMia");
    assertTrue(run("chat Mia hello").contains("[to Mia] §cYou are muted. §7Reason: §fspam"));
    // The test expects the listed-command check to ignore case and the "minecraft:" namespace
    // prefix.
    assertTrue(run("as Mia /MSG Moe hi").contains("[to Mia] §cYou are muted."));
    assertTrue(run("as Mia /minecraft:msg Moe hi").contains("[to Mia] §cYou are muted."));
    // Moe shares Mia's IP, but a player mute does not reach him.
    assertTrue(run("chat Moe same ip").contains("[chat] Moe: same ip"));
    run("/unmute Mia");
    await("§aRemoved §f1 §amute from §fMia");
    assertTrue(run("chat Mia free").contains("[chat] Mia: free"));

    // An IP mute given by name applies to Moe's IP, so it also mutes Mia. With no reason given,
    // the default reason text is used.
    run("/ipmute Moe 1h");
    await("Applied §fip-mute §ato §f10.3.2.1");
    assertTrue(run("chat Mia again").contains("[to Mia] §cYou are muted. §7Reason: §fNo reason specified"));
    run("/unipmute 10.3.2.1");
    await("§aRemoved §f1 §aip-mute from §f10.3.2.1");
    assertTrue(run("chat Moe free").contains("[chat] Moe: free"));
  }

  @Test
  void warningsReachingTheThresholdBanAndUnwarnClearsThem() throws InterruptedException {
    run("join Wyn 10.3.3.1", "/warn Wyn a");
    // Counting matches makes sure each warning has been stored before the next one is issued.
    awaitCount(server, "§aWarned §fWyn", 1);
    run("/tempwarn Wyn 1d b");
    awaitCount(server, "§aWarned §fWyn", 2);
    // Two warnings are not enough to kick under this configuration.
    assertFalse(String.join("\n", server.output()).contains("[kick Wyn]"));
    run("/warn Wyn c");
    // The third warning reaches the limit and turns into a one-day ban.
    await("[kick Wyn] §7Reason: §fToo many warnings reached");
    await("§cWyn reached the warning limit and was banned for §f1d");
    await("§fWyn §7was banned for §f1d §7after too many warnings");
    run("/unwarn Wyn all");
    // "all" removes every warning, three here.
    await("§aRemoved §f3 §awarning(s) from §fWyn");
  }

  @Test
  void kickIsKeptInHistoryAndKickAllKicksEveryone() {
    // The kick happens while the command runs, so it appears in run()'s own output.
    assertTrue(run("join Kip 10.3.4.1", "/kick Kip afk").contains("[kick Kip] §7Reason: §fafk"));
    run("/history Kip");
    // A kick is kept in the history but is never active, so it is listed as Removed.
    await("§ckick §7Removed §7target: §fKip");
    run("join Kel 10.3.4.2", "join Kat 10.3.4.3");
    String out = run("/kickall restart");
    // The two kicked players each show a different line of the same kick message, so both lines
    // are checked.
    assertTrue(out.contains("[kick Kel] §cEveryone was kicked.") && out.contains("[kick Kat] §7Reason: §frestart"), out);
  }

  @Test
  void checkHistoryIpHistoryAndDupeIp() {
    // Lia and Lex share one IP, which lets /check show whose punishments count for Lia.
    run("join Lia 10.3.5.1", "join Lex 10.3.5.1", "/ban Lex x", "/mute Lia y");
    await("§fLex §7received §cban");
    await("§fLia §7received §cmute");
    run("/check Lia");
    await("Active punishments for Lia");
    // Gives the rest of the /check output time to be printed before after() collects the lines
    // that follow the header.
    run("sleep 1");
    String check = after(server, "Active punishments for Lia");
    // Lex's ban carries the shared IP, yet only IP bans and IP mutes count as Lia's.
    assertTrue(check.contains("§cmute §7Active §7target: §fLia") && !check.contains("§fLex"), check);
    run("/history Lex");
    await("§cban §7Active §7target: §fLex");
    run("/iphistory 10.3.5.1");
    // The IP history lists the account with the same offline UUID that offlineUuid() computes.
    await("§fLex §7(" + offlineUuid("Lex") + ") §c10.3.5.1");
    run("/dupeip Lia");
    // Lex was kicked by his ban, so one of the two accounts on the IP is online.
    await("Accounts on the IP of §fLia§7: §f2 §7(§a1 online§7)");
    await("§8- §cLex §710.3.5.1");
    await("§8- §6Lia §710.3.5.1");
  }

  @Test
  void wipeResetsKicksDeletesClearsAndRunsRankCommands() throws IOException {
    run("join Wil 10.3.6.1", "/warn Wil x");
    await("§aWarned §fWil");
    run("/wipe Wil");
    // The rank command is sent with the wiped player's UUID in place of the name.
    await("[dispatch] lp user " + offlineUuid("Wil") + " clear");
    await("[kick Wil] §cYour player data was wiped by §fCONSOLE");
    // The test expects these exact counts for a player who joined once and was warned once.
    await("§aWiped §fWil§a: §f3 §afiles deleted, §f0 §afailed, §f2 §aBadBans rows cleared, §f1 §arank commands run, online: §fyes");
    String state = run("state Wil");
    assertTrue(state.contains("level=0") && state.contains("gamemode=SURVIVAL") && state.contains("items=[]") && state.contains("files=[]"), state);

    // Here run is the Path field inherited from TestServers, not the run() method.
    Path config = run.resolve("plugins/BadBans/config.yml");
    String original = Files.readString(config);
    // The reload picks up wipe-on-ban, so a following ban also wipes the player.
    Files.writeString(config, original.replace("wipe-on-ban: false", "wipe-on-ban: true"));
    run("/badbans reload", "join Wob 10.3.6.2", "/ban Wob x");
    await("§aAuto-wipe after ban of §fWob§a: §f3 §afiles deleted, §f1 §arank commands run");
    // The original config is written back and reloaded, so other tests on the same server see the
    // default behaviour.
    Files.writeString(config, original);
    run("/badbans reload");
  }

  @Test
  void adminCommandsAndTheirPermissions() {
    // SQLite storage means multi-server sync is off, as the status line shows.
    assertTrue(run("/badbans").contains("§cBadBans §7v1.0.0 §8| §7multi-server: §ffalse"));
    assertTrue(run("/badbans reload").contains("§aBadBans reloaded."));
    run("join Rol 10.3.7.1", "join Rob 10.3.7.2", "op Rol", "as Rol /mute Rob a");
    await("§fRob §7received §cmute §7from §fRol");
    run("/badbans rollback Rol 1h");
    // The rollback undoes Rol's mute on Rob because it was made within the last hour.
    await("§aRolled back §f1 §apunishment(s) made by §fRol");
    // The mute cache is refreshed off the main thread once the rollback is stored.
    assertTrue(run("sleep 300", "chat Rob free").contains("[chat] Rob: free"));
    assertTrue(run("as Rob /badbans reload").contains("[to Rob] §cYou do not have permission"));
    // "xyz" is not a duration, so the command prints its usage.
    assertTrue(run("/badbans rollback Rol xyz").contains("§cUsage: §f/badbans rollback <staff> [time] [-s]"));
  }

  @Test
  void tabCompletesPlayersDurationsAndFlags() {
    run("join Qxa 10.3.9.1", "join qxb 10.3.9.2");
    // The prefix "Qx" matches both Qxa and qxb, so the test expects completion to ignore case.
    assertTrue(run("tab /ban Qx").contains("[tab] Qxa, qxb"));
    assertTrue(run("tab /tempban Qxa ").contains("[tab] 10m, 30m, 1h, 6h, 12h, 1d, 7d, 30d, perm, -s"));
    assertTrue(run("tab /unwarn Qxa ").contains("[tab] all, -s"));
    assertTrue(run("tab /badbans r").contains("[tab] reload, rollback"));
    // Only suggestions that start with the typed "1" remain.
    assertTrue(run("tab /badbans rollback Qxa 1").contains("[tab] 10m, 1h, 12h, 1d"));
    assertTrue(run("tab /kick Qxa grief -").contains("[tab] -s"));
    // /check takes nothing after the name, so the completion list is empty and the line ends right
    // after the tag.
    assertTrue(run("tab /check Qxa ").contains("[tab] \n"));
  }

  @Test
  void webPageAndApiNeedTheTokenAndATarget() throws Exception {
    run("join Zed 10.3.10.1", "/ban Zed <b>x</b>");
    await("§fZed §7received §cban");
    assertEquals(401, get("/").statusCode());
    // A wrong token is refused before the target is looked at.
    assertEquals(401, get("/api/punishments?target=Zed&token=wrong").statusCode());
    assertEquals(400, get("/api/punishments?token=s3cret").statusCode());
    // An IP target finds Zed's ban, and the JSON carries his name.
    HttpResponse<String> api = get("/api/punishments?token=s3cret&target=10.3.10.1");
    assertTrue(api.statusCode() == 200 && api.body().contains("\"targetName\":\"Zed\""), api.body());
    HttpResponse<String> page = get("/?token=s3cret&target=Zed");
    // The reason <b>x</b> comes back escaped, and the status cell carries the lowercase class
    // "active".
    assertTrue(page.body().contains("<td class='active'>Active</td><td>Zed</td><td>&lt;b&gt;x&lt;/b&gt;</td>"), page.body());
  }

  @Test
  void targetsResolveFromLoginHistoryAndErrorsSayWhy() {
    // The test expects the lower-case "oldguy" to resolve to OldGuy from his login record after he
    // quit. The IP ban by name takes his last IP, and the zero-padded address is applied as
    // 10.3.11.2.
    run("join OldGuy 10.3.11.1", "quit OldGuy", "/ban oldguy x", "/ipban oldguy y", "/ipban 010.003.011.002 z");
    await("§aApplied §fban §ato §fOldGuy");
    await("§aApplied §fip-ban §ato §f10.3.11.1");
    await("§aApplied §fip-ban §ato §f10.3.11.2");
    assertTrue(run("/ban").contains("§cUsage: §f/ban <player> [time] [reason] [-s]"));
    // "soon" is not a duration, so /tempban refuses it.
    assertTrue(run("/tempban Someone soon").contains("[console] §cInvalid or missing temporary duration."));
    // NeverSeen has never joined, so neither a UUID nor an IP can be found for him.
    run("/mute NeverSeen", "/ipban NeverSeen");
    await("§cUnknown player: §fNeverSeen");
    await("§cNo IP known for §fNeverSeen");
  }

  private static UUID offlineUuid(String name) {
    // The name-based (version 3, MD5) UUID of "OfflinePlayer:" plus the name, which the plug-in is
    // expected to store for offline-mode accounts.
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  private static HttpResponse<String> get(String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + path)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }
}

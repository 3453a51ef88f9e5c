/*
 * Runs an embedded JDK HttpServer, when the web settings enable it, with two handlers: one renders
 * an HTML search form and result table, and the other returns the same records as JSON through
 * Gson. Each handler first checks the token in authorized(), then parses the raw query with
 * query() and decode(), then loads records through loadPunishments(). loadPunishments() picks IP
 * or account history from PunishmentManager and waits for the result. Every response leaves
 * through send(), which writes the body as UTF-8 with an exact length. The token and the result
 * limit are read from ConfigManager on each request, while host and port are read only in start().
 * close() stops the server first and then the pool that start() created.
 */
package it.bad0320.badbans.web;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.config.ServerConfig;
import it.bad0320.badbans.model.PlayerBan;
import it.bad0320.badbans.model.PunishmentRecord;
import it.bad0320.badbans.player.PunishmentManager;
import it.bad0320.badbans.util.IpAddresses;
import it.bad0320.badbans.util.TextFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves an HTML search page and a JSON history endpoint, both gated by the configured token.
 */
public final class WebServer implements AutoCloseable {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final PunishmentManager punishments;
    private final Gson gson = new Gson();
    /**
     * Stays null until start() has created the server, and close() relies on that null.
     */
    private HttpServer server;
    /**
     * Set together with server and shut down after it in close().
     */
    private ExecutorService executor;

    public WebServer(JavaPlugin plugin, ConfigManager configManager, PunishmentManager punishments) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.punishments = punishments;
    }

    public void start() {
        // Host, port and the enabled flag are read only here, so new values take effect only on
        // the next start().
        ServerConfig.WebConfig web = configManager.getSettings().getWeb();
        // When disabled, server and executor stay null and close() does nothing.
        if (!web.isEnabled()) {
            return;
        }
        try {
            // A backlog of 0 asks the JDK for its system default queue length.
            server = HttpServer.create(new InetSocketAddress(web.getHost(), web.getPort()), 0);
            // The longest matching context wins, so "/" takes every path except /api/punishments.
            server.createContext("/", this::handleIndex);
            server.createContext("/api/punishments", this::handlePunishmentsApi);
            // A cached pool adds threads as concurrent requests arrive, so a slow lookup does not
            // hold up other requests. Daemon threads do not keep the JVM alive if close() is never
            // called.
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "BadBans-Web");
                thread.setDaemon(true);
                return thread;
            });
            // The JDK requires the executor to be set before start().
            server.setExecutor(executor);
            server.start();
            plugin.getLogger().info("BadBans web interface started on http://" + web.getHost() + ":" + web.getPort() + "/");
        } catch (IOException exception) {
            // A bind failure is only logged; the plugin keeps running without the web interface.
            plugin.getLogger().warning("Unable to start BadBans web interface: " + exception.getMessage());
        }
    }

    private void handleIndex(HttpExchange exchange) throws IOException {
        // The token is checked before the query is used, so an unauthorized caller learns nothing
        // about targets.
        if (!authorized(exchange)) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        Map<String, String> query = query(exchange);
        // A missing target becomes "", and the page then shows only the form with an empty table
        // body.
        String target = query.getOrDefault("target", "");
        String rows = "";
        if (!target.isBlank()) {
            try {
                rows = tableRows(loadPunishments(target));
            } catch (Exception exception) {
                // Lookup failures, including the five-second timeout, show as one row spanning all
                // eight columns instead of an error status.
                rows = "<tr><td colspan='8'>" + TextFormatter.escapeHtml(exception.getMessage()) + "</td></tr>";
            }
        }
        // The token is echoed into the hidden field so a form submit stays authorized. Every
        // interpolated value is escaped.
        String html = """
<!doctype html>
<html lang="en">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width,initial-scale=1">
  <title>BadBans History</title>
  <style>
    body{font-family:Arial,sans-serif;background:#101014;color:#f2f2f2;margin:0;padding:24px} .wrap{max-width:1200px;margin:0 auto}
    h1{color:#ff4c4c} form{margin:16px 0;display:flex;gap:8px} input{padding:10px;border:1px solid #333;background:#181820;color:#fff;border-radius:6px;flex:1}
    button{padding:10px 16px;background:#ff4c4c;color:#fff;border:0;border-radius:6px;cursor:pointer} table{width:100%%;border-collapse:collapse;margin-top:16px;background:#181820}
    th,td{padding:10px;border-bottom:1px solid #282836;text-align:left;font-size:14px} th{color:#ffb3b3}.active{color:#74ff91}.expired{color:#ffd166}.removed{color:#aaa}
  </style>
</head>
<body><div class="wrap">
  <h1>BadBans History</h1>
  <form method="get">
    <input type="hidden" name="token" value="%s">
    <input name="target" placeholder="Player name or IP" value="%s">
    <button type="submit">Search</button>
  </form>
  <table><thead><tr><th>ID</th><th>Type</th><th>Status</th><th>Target</th><th>Reason</th><th>Staff</th><th>Created</th><th>Expires</th></tr></thead><tbody>%s</tbody></table>
</div></body></html>
""".formatted(TextFormatter.escapeHtml(query.getOrDefault("token", "")), TextFormatter.escapeHtml(target), rows);
        // The text block goes through formatted(), which is why the CSS width is written as 100%%.
        // The three %s slots take the token, the target and the rows, in that order.
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    private void handlePunishmentsApi(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            // The order of checks is 401, then 400 for a blank target, then 200 or 500. The web
            // test depends on this order.
            send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        String target = query(exchange).getOrDefault("target", "");
        if (target.isBlank()) {
            send(exchange, 400, "application/json", "{\"error\":\"missing target\"}");
            return;
        }
        try {
            // Gson names the JSON fields after the record's fields, for example "targetName",
            // which the web test looks for.
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(loadPunishments(target)));
        } catch (Exception exception) {
            // A timeout has no message, so the class name stands in.
            String message = Objects.toString(exception.getMessage(), exception.getClass().getSimpleName());
            // Map.of rejects null values, so the message falls back to the class name above before
            // it reaches here.
            send(exchange, 500, "application/json", gson.toJson(Map.of("error", message)));
        }
    }

    /**
     * Blocks the HTTP worker for at most 5 seconds. Any target that is not an IP is looked up as
     * an account name.
     */
    private List<PunishmentRecord> loadPunishments(String target) throws Exception {
        // The limit is passed to the manager, which applies it; it is not enforced in this class.
        int max = configManager.getSettings().getWeb().getMaxResults();
        if (IpAddresses.isIpAddress(target)) {
            // get() with a timeout throws TimeoutException after five seconds. The callers catch
            // it and turn it into an error row or a 500.
            return punishments.getIpPunishmentHistory(target, max).get(5, TimeUnit.SECONDS);
        }
        // Every target that is not an IP takes this path, so a mistyped IP is searched as a name.
        return punishments.getHistory(PlayerBan.of(target, null, target, null), max).get(5, TimeUnit.SECONDS);
    }

    private String tableRows(List<PunishmentRecord> records) {
        // With a target given, the table therefore always shows at least one row.
        if (records.isEmpty()) {
            return "<tr><td colspan='8'>No results</td></tr>";
        }
        // The time is taken once, so every row's status is judged against the same instant.
        long now = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        for (PunishmentRecord record : records) {
            // The status, lowercased, doubles as the CSS class: active, expired or removed.
            String status = TextFormatter.statusOf(record, now);
            // The eight cells follow the header order: ID, Type, Status, Target, Reason, Staff,
            // Created, Expires. Each value passes through escapeHtml.
            builder.append("<tr>")
                    .append(td(record.getShortId()))
                    .append(td(record.getType().displayName()))
                    .append("<td class='").append(status.toLowerCase(Locale.ROOT)).append("'>").append(TextFormatter.escapeHtml(status)).append("</td>")
                    .append(td(target(record)))
                    .append(td(record.getReason()))
                    .append(td(record.getStaffName()))
                    .append(td(TextFormatter.formatDateTime(record.getCreatedAt())))
                    .append(td(TextFormatter.formatDateTime(record.getExpiresAt())))
                    .append("</tr>");
        }
        return builder.toString();
    }

    /**
     * Every cell value is escaped here, which is how a reason such as <b>x</b> is shown as text.
     */
    private String td(String value) {
        return "<td>" + TextFormatter.escapeHtml(value) + "</td>";
    }

    /**
     * Falls back from name to IP to UUID, then to "unknown".
     */
    private String target(PunishmentRecord record) {
        if (record.getTargetName() != null && !record.getTargetName().isBlank()) {
            return record.getTargetName();
        }
        if (record.getTargetIp() != null && !record.getTargetIp().isBlank()) {
            return record.getTargetIp();
        }
        return record.getTargetUuid() == null ? "unknown" : record.getTargetUuid().toString();
    }

    /**
     * An unset or default ("change-me") token keeps the interface closed. The X-BadBans-Token
     * header is checked first, then the token query parameter.
     */
    private boolean authorized(HttpExchange exchange) {
        // Read on every request rather than cached in this class.
        String expected = configManager.getSettings().getWeb().getToken();
        if (expected == null || expected.isBlank() || expected.equals("change-me")) {
            return false;
        }
        // getFirst gives null when the header is absent, and equals(null) is false, so the check
        // falls through to the query.
        if (expected.equals(exchange.getRequestHeaders().getFirst("X-BadBans-Token"))) {
            return true;
        }
        // A wrong header does not block a correct query token, because either one is enough.
        return expected.equals(query(exchange).get("token"));
    }

    /**
     * A later duplicate key overwrites an earlier one, and a key without "=" maps to "".
     */
    private Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        // The raw query keeps percent escapes, so splitting on & and = happens before decoding,
        // and an encoded %26 stays inside its value.
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isBlank()) {
            return result;
        }
        // An empty part from "a=1&&b=2" becomes the key "" with the value "".
        for (String part : raw.split("&")) {
            // Only the first = splits a part, so "token=a=b" yields the value "a=b".
            int idx = part.indexOf('=');
            if (idx == -1) {
                result.put(decode(part), "");
            } else {
                result.put(decode(part.substring(0, idx)), decode(part.substring(idx + 1)));
            }
        }
        return result;
    }

    private String decode(String value) {
        // URLDecoder turns + into a space and throws IllegalArgumentException on a malformed
        // escape such as "%zz".
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // The length must be the UTF-8 byte count, not the character count: "é" is one character
        // but two bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // In this API a length of 0 would mean a chunked response. Every body sent here is
        // non-empty; an empty list, for example, serializes to "[]".
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the response stream completes the exchange.
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    @Override
    public void close() {
        // The server stops first so no new exchanges reach the executor.
        if (server != null) {
            // A delay of 0 means the server does not wait for exchanges still in progress.
            server.stop(0);
        }
        if (executor != null) {
            // shutdownNow interrupts workers, including any blocked in the five-second wait for a
            // lookup.
            executor.shutdownNow();
        }
    }
}

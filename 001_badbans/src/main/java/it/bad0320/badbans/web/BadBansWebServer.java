/*
 * Runs an optional embedded HTTP server that shows punishment history for a player name or IP,
 * either as an HTML page at "/" or as JSON at "/api/punishments". Both handlers first check a
 * shared token, then parse the query string, then load history through PunishmentService, waiting
 * a bounded time on its futures. The server and its thread pool are created only by start and are
 * torn down by close, which tolerates a start that never happened or failed.
 */
package it.bad0320.badbans.web;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.bad0320.badbans.config.BadBansSettings;
import it.bad0320.badbans.config.ConfigManager;
import it.bad0320.badbans.model.Punishment;
import it.bad0320.badbans.model.TargetInput;
import it.bad0320.badbans.service.PunishmentService;
import it.bad0320.badbans.util.IpUtil;
import it.bad0320.badbans.util.Text;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class BadBansWebServer implements AutoCloseable {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final PunishmentService punishmentService;
    private final Gson gson = new Gson();
    /**
     * Both stay null when the web interface is disabled or binding fails, which is why close
     * checks them.
     */
    private HttpServer server;
    private ExecutorService executor;

    public BadBansWebServer(JavaPlugin plugin, ConfigManager configManager, PunishmentService punishmentService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.punishmentService = punishmentService;
    }

    /**
     * Does nothing when the web section is disabled. A bind failure is logged as a warning rather
     * than thrown, so the caller continues without the web interface.
     */
    public void start() {
        BadBansSettings.Web web = configManager.settings().web();
        if (!web.enabled()) return;
        try {
            // A backlog of 0 lets the system choose the pending-connection queue size.
            server = HttpServer.create(new InetSocketAddress(web.host(), web.port()), 0);
            // The "/" context also receives any path not claimed by the more specific
            // "/api/punishments" prefix.
            server.createContext("/", this::handleIndex);
            server.createContext("/api/punishments", this::handlePunishmentsApi);
            // Daemon threads, so pending request threads do not keep the JVM alive on shutdown.
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "BadBans-Web");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            plugin.getLogger().info("BadBans web interface started on http://" + web.host() + ":" + web.port() + "/");
        } catch (IOException exception) {
            plugin.getLogger().warning("Unable to start BadBans web interface: " + exception.getMessage());
        }
    }

    private void handleIndex(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        Map<String, String> query = query(exchange);
        String target = query.getOrDefault("target", "");
        String rows = "";
        // With no target, the page renders an empty table. A lookup failure, including the
        // 5-second timeout, is shown as a single table row rather than an error status.
        if (!target.isBlank()) {
            try {
                rows = tableRows(loadPunishments(target));
            } catch (Exception exception) {
                rows = "<tr><td colspan='8'>" + Text.escapeHtml(exception.getMessage()) + "</td></tr>";
            }
        }
        // The %% in the CSS width is needed because the block goes through formatted. The three %s
        // slots receive the token, the target and the rows, in that order. The token is echoed
        // into a hidden field so the next search submits it again and stays authorized. The rows
        // are inserted unescaped because tableRows already escapes each cell.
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
    .hint{color:#aaa;font-size:13px}.token{font-family:monospace;background:#181820;padding:2px 6px;border-radius:4px}
  </style>
</head>
<body><div class="wrap">
  <h1>BadBans History</h1>
  <p class="hint">Use <span class="token">?token=YOUR_TOKEN</span> or header <span class="token">X-BadBans-Token</span>.</p>
  <form method="get">
    <input type="hidden" name="token" value="%s">
    <input name="target" placeholder="Player name or IP" value="%s">
    <button type="submit">Search</button>
  </form>
  <table><thead><tr><th>ID</th><th>Type</th><th>Status</th><th>Target</th><th>Reason</th><th>Staff</th><th>Created</th><th>Expires</th></tr></thead><tbody>%s</tbody></table>
</div></body></html>
""".formatted(Text.escapeHtml(query.getOrDefault("token", "")), Text.escapeHtml(target), rows);
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    private void handlePunishmentsApi(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            send(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
            return;
        }
        // Responses: 401 without a valid token, 400 when target is missing or blank, 200 with the
        // JSON list, and 500 with the exception message. When that message is null, the
        // exception's class name is used instead.
        Map<String, String> query = query(exchange);
        String target = query.getOrDefault("target", "");
        if (target.isBlank()) {
            send(exchange, 400, "application/json", "{\"error\":\"missing target\"}");
            return;
        }
        try {
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(loadPunishments(target)));
        } catch (Exception exception) {
            String message = Objects.toString(exception.getMessage(), exception.getClass().getSimpleName());
            send(exchange, 500, "application/json", gson.toJson(Map.of("error", message)));
        }
    }

    /**
     * Input that IpUtil recognises as an address queries by IP; anything else is treated as a
     * player name. Each call waits at most 5 seconds, and a timeout or failure surfaces as an
     * exception that the caller turns into an error row or a 500 response.
     */
    private List<Punishment> loadPunishments(String target) throws Exception {
        int max = configManager.settings().web().maxResults();
        if (IpUtil.isIp(target)) {
            return punishmentService.historyByIp(target, max).get(5, TimeUnit.SECONDS);
        }
        TargetInput input = TargetInput.account(target, null, target, null);
        return punishmentService.history(input, max).get(5, TimeUnit.SECONDS);
    }

    private String tableRows(List<Punishment> punishments) {
        if (punishments.isEmpty()) return "<tr><td colspan='8'>No results</td></tr>";
        // The time is captured once, so every row's status is judged against the same instant.
        long now = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        for (Punishment punishment : punishments) {
            String status = Text.formatStatus(punishment, now);
            // The lowercased status becomes the cell's CSS class, which the stylesheet colours for
            // active, expired and removed.
            String css = status.toLowerCase();
            builder.append("<tr>")
                    .append(td(punishment.shortId()))
                    .append(td(punishment.type().displayName()))
                    .append("<td class='").append(css).append("'>").append(Text.escapeHtml(status)).append("</td>")
                    .append(td(target(punishment)))
                    .append(td(punishment.reason()))
                    .append(td(punishment.staffName()))
                    .append(td(Text.formatTime(punishment.createdAt())))
                    .append(td(Text.formatTime(punishment.expiresAt())))
                    .append("</tr>");
        }
        return builder.toString();
    }

    private String td(String value) { return "<td>" + Text.escapeHtml(value) + "</td>"; }
    /**
     * The Target column falls back from name to IP to UUID, and shows "unknown" when all three are
     * absent.
     */
    private String target(Punishment punishment) {
        if (punishment.targetName() != null && !punishment.targetName().isBlank()) return punishment.targetName();
        if (punishment.targetIp() != null && !punishment.targetIp().isBlank()) return punishment.targetIp();
        return punishment.targetUuid() == null ? "unknown" : punishment.targetUuid().toString();
    }

    private boolean authorized(HttpExchange exchange) {
        String expected = configManager.settings().web().token();
        // An unset or default token keeps the interface closed
        if (expected == null || expected.isBlank() || expected.equals("change-me")) return false;
        String header = exchange.getRequestHeaders().getFirst("X-BadBans-Token");
        if (expected.equals(header)) return true;
        return expected.equals(query(exchange).get("token"));
    }

    /**
     * The query is split on '&' before decoding, so an encoded "%26" stays inside its value. A key
     * without '=' maps to an empty string, and for a repeated key the last occurrence wins.
     */
    private Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isBlank()) return result;
        for (String part : raw.split("&")) {
            int idx = part.indexOf('=');
            if (idx == -1) {
                result.put(decode(part), "");
            } else {
                result.put(decode(part.substring(0, idx)), decode(part.substring(idx + 1)));
            }
        }
        return result;
    }

    private String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        // The Content-Length is the UTF-8 byte count, not the character count, so non-ASCII names
        // are not truncated. Closing the body stream completes the exchange.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    @Override
    public void close() {
        // stop(0) does not wait for in-flight exchanges, and shutdownNow interrupts any handler
        // threads still running.
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }
}

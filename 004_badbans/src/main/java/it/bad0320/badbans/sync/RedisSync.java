/*
 * Keeps servers in step over one Redis pub/sub channel. start opens a pool, checks it with a ping,
 * and runs a daemon thread that stays subscribed and calls onChange for each message. The publish
 * methods send small JSON payloads on the same channel only while running is set. close clears
 * that flag to end the loop and then frees the connection.
 */
package it.bad0320.badbans.sync;

import com.google.gson.Gson;

import it.bad0320.badbans.config.ServerConfig;
import it.bad0320.badbans.model.PunishmentRecord;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.java.JavaPlugin;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

public final class RedisSync implements AutoCloseable {
    private final JavaPlugin plugin;
    private final ServerConfig.RedisConfig settings;
    private final Runnable onChange;
    private final Gson gson = new Gson();
    /**
     * Set only after the pool has answered a ping and the subscriber exists; cleared by close.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private JedisPool pool;
    private JedisPubSub subscriber;
    private Thread subscriberThread;

    public RedisSync(JavaPlugin plugin, ServerConfig.RedisConfig settings, Runnable onChange) {
        this.plugin = plugin;
        this.settings = settings;
        this.onChange = onChange;
    }

    public boolean start() {
        if (!settings.isEnabled()) {
            return false;
        }

        try {
            DefaultJedisClientConfig.Builder clientBuilder = DefaultJedisClientConfig.builder()
                .database(settings.getDatabase())
                .timeoutMillis(settings.getTimeoutMs());
            if (settings.getPassword() != null && !settings.getPassword().isBlank()) {
                clientBuilder.password(settings.getPassword());
            }
            DefaultJedisClientConfig clientConfig = clientBuilder.build();
            pool = new JedisPool(new HostAndPort(settings.getHost(), settings.getPort()), clientConfig);
            // The ping makes an unreachable or misconfigured server fail here, so start returns
            // false instead of leaving a thread that only retries.
            try (Jedis jedis = pool.getResource()) {
                jedis.ping();
            }

            subscriber = new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    // The payload is ignored, and any message on the channel triggers onChange,
                    // including this server's own publishes. The callback runs on the subscriber
                    // thread.
                    if (settings.getChannel().equals(channel)) {
                        onChange.run();
                    }
                }
            };

            running.set(true);
            subscriberThread = Thread.ofPlatform().name("BadBans-Redis-Subscriber").daemon(true).start(() -> {
                // subscribe blocks until unsubscribed or the connection fails; the loop then
                // resubscribes after a 2-second pause while running is still set.
                while (running.get()) {
                    try (Jedis jedis = pool.getResource()) {
                        jedis.subscribe(subscriber, settings.getChannel());
                    } catch (Exception ex) {
                        // After close has cleared running, the error from unsubscribing or closing
                        // the pool is expected and not logged.
                        if (running.get()) {
                            plugin.getLogger().warning("Redis subscriber reconnecting after error: " + ex.getMessage());
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException interruptedEx) {
                                // close interrupts a sleeping thread, so this return ends the
                                // loop.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                }
            });
            plugin.getLogger().info("Redis sync enabled on channel " + settings.getChannel() + ".");
            return true;
        } catch (Exception ex) {
            plugin.getLogger().warning("Redis unavailable. Multi-server sync disabled. Cause: " + ex.getMessage());
            // Releases whatever was created before the failure; close skips fields still null.
            close();
            return false;
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public void publishChange(String action, PunishmentRecord record) {
        if (!running.get() || pool == null) {
            return;
        }

        // Map.of rejects null values, so a null record becomes empty strings, and String.valueOf
        // turns a null target name into "null".
        Map<String, String> payload = Map.of(
            "action", action,
            "id", record == null ? "" : record.getPunishmentId(),
            "type", record == null ? "" : record.getType().name(),
            "target", record == null ? "" : String.valueOf(record.getTargetName()),
            "time", Long.toString(System.currentTimeMillis())
        );
        publishRaw(gson.toJson(payload));
    }

    public void publishAction(String action) {
        if (!running.get()) {
            return;
        }
        publishRaw(gson.toJson(Map.of("action", action, "time", Long.toString(System.currentTimeMillis()))));
    }

    /**
     * Publish failures are logged and swallowed, so callers never see a Redis error.
     */
    private void publishRaw(String json) {
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(settings.getChannel(), json);
        } catch (Exception ex) {
            plugin.getLogger().warning("Unable to publish Redis sync message: " + ex.getMessage());
        }
    }

    @Override
    public void close() {
        // Clearing running first stops the loop from resubscribing once unsubscribe makes
        // subscribe return.
        running.set(false);
        if (subscriber != null) {
            try {
                subscriber.unsubscribe();
            } catch (Exception ignored) {
            }
        }
        if (subscriberThread != null) {
            subscriberThread.interrupt();
        }
        if (pool != null) {
            pool.close();
        }
    }
}

/*
 * Links servers through one Redis pub/sub channel. start connects and pings, then a background
 * thread subscribes to the channel and runs the supplied callback for each message, while the
 * publish methods send small JSON notices to the same channel. The enabled flag is shared by
 * callers and the subscriber thread; it turns on only after a successful start and off in close.
 * The subscriber never reads the message body, so any message on the channel, this server's own
 * included, triggers the callback.
 */
package it.bad0320.badbans.redis;

import com.google.gson.Gson;

import it.bad0320.badbans.config.BadBansSettings;
import it.bad0320.badbans.model.Punishment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.plugin.java.JavaPlugin;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

public final class RedisSyncService implements AutoCloseable {

    private final JavaPlugin plugin;
    private final BadBansSettings.Redis settings;
    private final Runnable onRemoteUpdate;
    private final Gson gson = new Gson();
    /**
     * Atomic because the subscriber thread reads it while other threads call close or publish.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);

    private JedisPool pool;
    private JedisPubSub subscriber;
    private Thread subscriberThread;

    public RedisSyncService(JavaPlugin plugin, BadBansSettings.Redis settings, Runnable onRemoteUpdate) {
        this.plugin = plugin;
        this.settings = settings;
        this.onRemoteUpdate = onRemoteUpdate;
    }

    public boolean start() {
        if (!settings.enabled()) {
            return false;
        }
        try {
            DefaultJedisClientConfig.Builder builder = DefaultJedisClientConfig.builder()
                .database(settings.database())
                .timeoutMillis(settings.timeoutMs());
            if (settings.password() != null && !settings.password().isBlank()) {
                builder.password(settings.password());
            }
            JedisClientConfig config = builder.build();
            this.pool = new JedisPool(new HostAndPort(settings.host(), settings.port()), config);
            // One ping proves the host, password and database work; a failure jumps to the catch,
            // which logs and closes the pool.
            try (Jedis jedis = pool.getResource()) {
                jedis.ping();
            }
            this.subscriber = new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    // onMessage runs on the subscriber thread, so the callback must cope with
                    // running off the thread that called start.
                    if (settings.channel().equals(channel)) {
                        onRemoteUpdate.run();
                    }
                }
            };
            // Set before the thread starts, since its loop exits at once while this is false.
            this.enabled.set(true);
            // Keeps resubscribing until the service is closed; subscribe blocks while connected.
            this.subscriberThread = new Thread(() -> {
                while (enabled.get()) {
                    try (Jedis jedis = pool.getResource()) {
                        jedis.subscribe(subscriber, settings.channel());
                    } catch (Exception exception) {
                        // After close the loop ends quietly instead of logging the error that
                        // unsubscribing or closing the pool causes; otherwise it waits 2000 ms
                        // before retrying.
                        if (enabled.get()) {
                            plugin.getLogger().warning("Redis subscriber reconnecting after error: " + exception.getMessage());
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException interruptedException) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                }
            }, "BadBans-Redis-Subscriber");
            // A daemon thread does not keep the JVM alive if close is never called.
            subscriberThread.setDaemon(true);
            subscriberThread.start();
            plugin.getLogger().info("Redis sync enabled on channel " + settings.channel() + ".");
            return true;
        } catch (Exception exception) {
            plugin.getLogger().warning("Redis unavailable. Multi-server sync disabled. Cause: " + exception.getMessage());
            close();
            return false;
        }
    }

    public boolean enabled() {
        return enabled.get();
    }

    public void publishPunishmentUpdate(String action, Punishment punishment) {
        if (!enabled.get() || pool == null) {
            return;
        }
        // A null punishment still sends all five keys, with empty id, type and target.
        Map<String, String> payload = Map.of(
            "action", action,
            "id", punishment == null ? "" : punishment.id(),
            "type", punishment == null ? "" : punishment.type().name(),
            "target", punishment == null ? "" : String.valueOf(punishment.targetName()),
            "time", Long.toString(System.currentTimeMillis())
        );
        publish(gson.toJson(payload));
    }

    public void publishGenericUpdate(String action) {
        if (!enabled.get()) {
            return;
        }
        publish(gson.toJson(Map.of("action", action, "time", Long.toString(System.currentTimeMillis()))));
    }

    /**
     * Failures are logged and swallowed, so a Redis outage does not throw into callers.
     */
    private void publish(String message) {
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(settings.channel(), message);
        } catch (Exception exception) {
            plugin.getLogger().warning("Unable to publish Redis sync message: " + exception.getMessage());
        }
    }

    @Override
    public void close() {
        // Cleared first so the subscriber loop stops reconnecting; unsubscribe then makes the
        // blocking subscribe return and the interrupt cuts short a retry sleep. Each step checks
        // for null, so close also works after a start that failed partway.
        enabled.set(false);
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

/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}

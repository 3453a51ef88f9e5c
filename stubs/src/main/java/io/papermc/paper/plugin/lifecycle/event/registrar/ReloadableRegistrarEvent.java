/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {
    R registrar();
}

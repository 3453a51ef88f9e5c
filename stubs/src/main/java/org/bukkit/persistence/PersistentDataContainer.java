/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);
}

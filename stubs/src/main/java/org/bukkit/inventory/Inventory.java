/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit.inventory;

public interface Inventory {
    void clear();
}

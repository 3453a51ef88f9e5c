/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit;

public enum Material {
    STONE, DIRT, DIAMOND, DIAMOND_SWORD, BREAD, ENDER_PEARL
}

/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit.advancement;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
}

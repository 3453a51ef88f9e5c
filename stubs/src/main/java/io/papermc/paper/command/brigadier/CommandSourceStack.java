/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}

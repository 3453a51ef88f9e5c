/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package io.papermc.paper.command.brigadier;

public interface Commands {
    void register(String label, String description, BasicCommand command);
}

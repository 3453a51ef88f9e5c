/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Collections;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return Collections.emptyList();
    }

    /** The permission a player needs, or null for none. */
    default String permission() {
        return null;
    }
}

/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit;

public enum Statistic {
    JUMP, PLAY_ONE_MINUTE, MINE_BLOCK(true), KILL_ENTITY(true);

    private final boolean typed;

    Statistic() {
        this(false);
    }

    Statistic(boolean typed) {
        this.typed = typed;
    }

    /** Whether the statistic needs a material or entity type. */
    public boolean isSubstatistic() {
        return typed;
    }
}

/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit;

public enum Statistic {
    JUMP(Type.UNTYPED), PLAY_ONE_MINUTE(Type.UNTYPED), MINE_BLOCK(Type.BLOCK), KILL_ENTITY(Type.ENTITY);

    /** What a statistic counts per: nothing, a material or an entity type. */
    public enum Type {
        UNTYPED, BLOCK, ENTITY
    }

    private final Type type;

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}

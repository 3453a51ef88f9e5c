/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit;

/** A handful of real sound names, enough for the parts' config defaults. */
public enum Sound implements Keyed {
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    UI_BUTTON_CLICK("ui.button.click");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = new NamespacedKey("minecraft", key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}

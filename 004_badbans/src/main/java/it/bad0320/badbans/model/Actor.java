/*
 * A staff member acting by UUID and name; the console has a null UUID and the name CONSOLE.
 */
package it.bad0320.badbans.model;

import java.util.UUID;

public record Actor(UUID uuid, String name) {

    public static Actor console() {
        return new Actor(null, "CONSOLE");
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}

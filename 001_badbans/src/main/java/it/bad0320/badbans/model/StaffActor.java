/*
 * Names who issued an action; the console has no UUID, only the name CONSOLE.
 */
package it.bad0320.badbans.model;

import java.util.UUID;

public record StaffActor(UUID uuid, String name) {

    public static StaffActor console() {
        return new StaffActor(null, "CONSOLE");
    }
}

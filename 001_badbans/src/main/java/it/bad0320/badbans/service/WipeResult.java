/*
 * Immutable value holding a player's name, UUID, online flag, and four integer counts.
 */
package it.bad0320.badbans.service;

import java.util.UUID;

public record WipeResult(
        String playerName,
        UUID uuid,
        boolean wasOnline,
        int deletedFiles,
        int failedFiles,
        int badBansRowsDeleted,
        int rankCommandsExecuted
) {
}

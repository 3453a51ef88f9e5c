/*
 * Carries the outcome of one player wipe back to its caller as plain values: who was wiped,
 * whether they were online, and the tallies. The counts are stored as given, with no checks, and
 * isWasOnline follows bean naming for the wasOnline component.
 */
package it.bad0320.badbans.player;

import java.util.UUID;

/**
 * Outcome counts from wiping one player's files, rows and rank commands.
 */
public record PlayerCleanupResult(
        String playerName,
        UUID uuid,
        boolean wasOnline,
        int deletedFiles,
        int failedFiles,
        int badBansRowsDeleted,
        int rankCommandsExecuted
) {
    public String getPlayerName() {
        return playerName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isWasOnline() {
        return wasOnline;
    }

    public int getDeletedFiles() {
        return deletedFiles;
    }

    public int getFailedFiles() {
        return failedFiles;
    }

    public int getBadBansRowsDeleted() {
        return badBansRowsDeleted;
    }

    public int getRankCommandsExecuted() {
        return rankCommandsExecuted;
    }
}

/*
 * Outcome of a service operation as a message key plus values for it; success carries an id, count
 * carries a number without an id, and failure carries neither, leaving count at zero.
 */
package it.bad0320.badbans.service;

public record OperationResult(boolean success, String messageKey, String target, String type, String id, int count) {

    public static OperationResult success(String messageKey, String target, String type, String id) {
        return new OperationResult(true, messageKey, target, type, id, 0);
    }

    public static OperationResult count(String messageKey, String target, String type, int count) {
        return new OperationResult(true, messageKey, target, type, null, count);
    }

    public static OperationResult failure(String messageKey, String target, String type) {
        return new OperationResult(false, messageKey, target, type, null, 0);
    }
}

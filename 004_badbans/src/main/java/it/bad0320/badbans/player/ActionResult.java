package it.bad0320.badbans.player;

/**
 * id is null except in succeeded results; count is 0 except in count results. The get-style
 * accessors mirror the record components for callers using bean-style names.
 */
public record ActionResult(boolean success, String messageKey, String target, String type, String id, int count) {

    public static ActionResult succeeded(String messageKey, String target, String type, String id) {
        return new ActionResult(true, messageKey, target, type, id, 0);
    }

    public static ActionResult succeededWithCount(String messageKey, String target, String type, int count) {
        return new ActionResult(true, messageKey, target, type, null, count);
    }

    public static ActionResult failed(String messageKey, String target, String type) {
        return new ActionResult(false, messageKey, target, type, null, 0);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getTarget() {
        return target;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public int getCount() {
        return count;
    }
}

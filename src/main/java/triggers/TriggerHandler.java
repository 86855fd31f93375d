/*
 * A post-update hook that ignores all its arguments and always reports success, so no local update
 * is failed here.
 */
package triggers;

import model.JsonObject;

/**
 * What runs after a local record was updated. The app definition declares no triggers for local
 * tables, so the update's success stands.
 */
public class TriggerHandler {
    /** @return true: the update succeeded and no trigger can fail it */
    public boolean run(JsonObject pageData, String tableName, JsonObject record, String where) {
        return true;
    }
}

/*
 * Runs lists of action descriptions: each action's condition is checked, the action is dispatched
 * through ActionMgr, and its integer result code picks a follow-up list (success, error or onElse)
 * to run next. The public execute methods walk the list in order and hand each entry to
 * executeChain, which calls executeAction and resolveNextActions in a loop until no follow-up
 * remains. executeSkippingConditions differs in that it runs only the top-level actions with no
 * follow-ups. The static continueChain flag is shared by every executor, including nested ones
 * created for multi-action follow-ups.
 */
package com.beldevio.android.appexe.Actions;

import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.ConditionEvaluator;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.utils.LogUtil;

import model.ActionList;
import model.JsonObject;
import model.NumberValue;
import model.StringValue;

public class ActionExecutor {
    /**
     * Static, so a nested executor started from executeChain overwrites the value seen by its
     * caller; executeChain reads it right after setting it, so each loop pass uses its own value.
     */
    public static boolean continueChain;
    ActionList actions;
    /**
     * Set by whichever execute method was called last and left as is afterwards, so it stays true
     * after executeSkippingConditions until another execute method resets it.
     */
    private boolean skipConditions = false;

    public ActionExecutor(ActionList actions2) {
        this.actions = actions2;
    }

    /**
     * Returns a result code: -1 when the action has no params, -2 when the condition fails and
     * onElse is empty, 99 when it fails and onElse has entries, else whatever dispatchAction
     * returns (1 if the condition fails with no onElse key). The copy keeps the puts below out of
     * the caller's action.
     */
    private int executeAction(JsonObject action, boolean secondView, boolean iteTable, JsonObject notifyCategory) {
        boolean conditionResult;
        JsonObject action2 = action.copy();
        if (!action2.containsKey("params")) {
            return -1;
        }
        JsonObject actionParams = (JsonObject) action2.get("params");
        JsonObject actionBussinesActions = (JsonObject) action2.get("actions");
        String strMethod = PageUtils.getFormValue(action2, "method");
        StringValue category = (StringValue) action2.get("category");
        if (category != null) {
            actionParams.put("category", category);
        }
        // Only added when absent, so a detectRecordsRow already in the action's params takes
        // priority over the row passed in.
        if (iteTable && !actionParams.containsKey("detectRecordsRow")) {
            actionParams.put("detectRecordsRow", notifyCategory);
        }
        try {
            if (!this.skipConditions) {
                conditionResult = new ConditionEvaluator().checkCondition(actionParams);
            } else {
                conditionResult = true;
            }
        } catch (Exception ex) {
            LogUtil.logException(ex);
            conditionResult = true;
        }
        int result = 1;
        if (conditionResult) {
            result = ActionMgr.getInstance().dispatchAction(new StringValue(strMethod), actionParams, actionBussinesActions, action2, this.actions, secondView);
        } else if (actionBussinesActions != null && actionBussinesActions.containsKey("onElse")) {
            ActionList altActions = (ActionList) actionBussinesActions.get("onElse");
            if (altActions == null || altActions.size() <= 0) {
                result = -2;
            } else {
                result = 99;
            }
        }
        try {
            // A failed condition is logged first, whatever code it produced; the other branches
            // only map dispatch codes to log levels.
            if (!conditionResult) {
                StringBuilder sb = new StringBuilder();
                LogUtil.trace("functioncallstack", sb.append("checkcondition ERROR : ").append(strMethod).append(" target ").append(PageUtils.getFormValue(
                        actionParams, "name")).append(" result ").append(conditionResult).toString());
            } else if (result == 1) {
                LogUtil.verbose("functioncallstack", "RESULT OK: " + strMethod);
            } else if (result == -1) {
                LogUtil.debug("functioncallstack", "RESULT FAILED: " + strMethod);
            } else if (result == 2) {
                LogUtil.info("functioncallstack", "RESULT DELAYEDACTION: " + strMethod);
            } else if (result == -2) {
                LogUtil.trace("functioncallstack", "RESULT IGNORED: " + strMethod);
            } else if (result == 3) {
                LogUtil.info("functioncallstack", "RESULT DELAYED_ASYNCH_ACTION: " + strMethod);
            } else if (result == 444) {
                LogUtil.info("functioncallstack", "RESULT HOLD_SMV_ACTION: " + strMethod);
            } else {
                LogUtil.trace("functioncallstack", "RESULT unknown result: " + strMethod);
            }
        } catch (NullPointerException e) {
            LogUtil.logException(e);
        }
        return result;
    }

    // Runs the action; a single follow-up action is continued in this loop, several run in a nested executor.
    private boolean executeChain(JsonObject action, boolean secondView, boolean iteTable, JsonObject notifyCategory) {
        JsonObject currentAction = new JsonObject(action);
        while (true) {
            // The follow-up's own "actions" object is read from currentAction, so each step of a
            // single-action chain resolves against the action that just ran.
            ActionList subActions = (ActionList) resolveNextActions(executeAction(currentAction, secondView, iteTable, notifyCategory), (JsonObject) currentAction.get("actions")).get("actions");
            if (subActions == null || subActions.size() <= 0) {
                continueChain = false;
            } else if (subActions.size() <= 0) {
                continueChain = false;
            } else if (subActions.size() == 1) {
                // Exactly one follow-up is run in this same loop with the same secondView and
                // iteTable values, avoiding a new executor per step.
                currentAction = (JsonObject) subActions.get(0);
                continueChain = true;
            } else if (subActions.size() > 1) {
                LogUtil.verbose("functioncallstack", "executing subaction of : " + PageUtils.getFormValue(currentAction, "method") + " START -------------------------- ");
                // Several follow-ups go to a fresh executor whose execute() passes false for
                // secondView and iteTable and null for the row, so those flags are not carried
                // into them.
                new ActionExecutor(subActions).execute();
                continueChain = false;
                LogUtil.verbose("functioncallstack", "executing subaction of : " + PageUtils.getFormValue(currentAction, "method") + " FINISH -------------------------- ");
            } else {
                continueChain = false;
            }
            if (!continueChain) {
                // Only reached when continueChain is false, so the method returns false on every
                // path.
                return continueChain;
            }
        }
    }

    // Picks the follow-up action list (success, error or onElse) for the given result code.
    private JsonObject resolveNextActions(int result, JsonObject bussinesActions) {
        JsonObject nextActions = new JsonObject();
        nextActions.put("result", new NumberValue(false));
        if (bussinesActions == null) {
            LogUtil.verbose("devlog", "subaction is null");
        } else if (result == 1 || result == 2) {
            if (bussinesActions.containsKey("success")) {
                ActionList aList = (ActionList) bussinesActions.get("success");
                if (aList != null && aList.size() > 0) {
                    nextActions.put("result", new NumberValue(true));
                    nextActions.put("actions", aList);
                }
            }
        } else if (result == -1) {
            if (bussinesActions.containsKey("error")) {
                ActionList aList2 = (ActionList) bussinesActions.get("error");
                if (aList2 != null && aList2.size() > 0) {
                    nextActions.put("result", new NumberValue(false));
                    nextActions.put("actions", aList2);
                }
            }
        } else if (result == 3 || result == 444) {
            nextActions.put("result", new NumberValue(true));
        } else if (result == 99 && bussinesActions.containsKey("onElse")) {
            ActionList aList3 = (ActionList) bussinesActions.get("onElse");
            if (aList3 != null && aList3.size() > 0) {
                nextActions.put("result", new NumberValue(false));
                nextActions.put("actions", aList3);
            }
        }
        return nextActions;
    }

    /**
     * Runs each top-level action's chain in list order with condition checks on; a null or empty
     * list does nothing.
     */
    public void execute() {
        if (this.actions != null && this.actions.size() > 0) {
            this.skipConditions = false;
            for (int j = 0; j < this.actions.size(); j++) {
                executeChain((JsonObject) this.actions.get(j), false, false, null);
            }
        }
    }

    public void executeWithFlag(boolean secondView) {
        if (this.actions != null && this.actions.size() > 0) {
            this.skipConditions = false;
            for (int j = 0; j < this.actions.size(); j++) {
                executeChain((JsonObject) this.actions.get(j), secondView, false, null);
            }
        }
    }

    public void executeWithRecordsRow(boolean iteTable, JsonObject notifyCategory) {
        if (this.actions != null && this.actions.size() > 0) {
            this.skipConditions = false;
            for (int j = 0; j < this.actions.size(); j++) {
                executeChain((JsonObject) this.actions.get(j), false, iteTable, notifyCategory);
            }
        }
    }

    /**
     * Unlike the other entry points, this calls executeAction directly, so the result codes are
     * ignored and no success, error or onElse actions run.
     */
    public void executeSkippingConditions() {
        if (this.actions != null && this.actions.size() > 0) {
            this.skipConditions = true;
            for (int j = 0; j < this.actions.size(); j++) {
                executeAction(new JsonObject((JsonObject) this.actions.get(j)), false, false, null);
            }
        }
    }
}

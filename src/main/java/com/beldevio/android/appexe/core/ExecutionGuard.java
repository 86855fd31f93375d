/*
 * One shared instance; the volatile flag lets any thread read its latest value, and it starts
 * false.
 */
package com.beldevio.android.appexe.core;

/** Whether action execution is held back; ActionMgr drops actions while it is. */
public class ExecutionGuard {
    private static final ExecutionGuard instance = new ExecutionGuard();
    private volatile boolean blocked;

    public static ExecutionGuard getInstance() {
        return instance;
    }

    public boolean isBlocked() {
        return blocked;
    }
}

package com.welmerex.gaea.client.core.event;

/**
 * Asks module 2 to run a "script:" command (or "open:<file>").
 */
public class ExecuteScriptEvent extends EventObj {
    public String script_;
}

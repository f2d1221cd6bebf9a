/*
 * Checked exception for admin actions that carries a numeric result code, optional JSON feedback
 * and an optional action name alongside the usual message and cause. Each constructor that takes a
 * cause trims the stack trace to one frame, while the others keep the full trace.
 */
package com.dravivo.m2ee.api;

import org.json.JSONObject;

public class AdminException extends Exception {

    private static final long serialVersionUID = -7723684348701250971L;
    /**
     * Feedback and actionName stay null unless a constructor sets them, so their getters can
     * return null.
     */
    private JSONObject feedback;
    /**
     * Stays 1 for every constructor that takes no result code, so an exception built from a
     * message alone still reports 1.
     */
    private int resultcode = 1;
    private String actionName;

    public AdminException() {
        super();
    }

    public AdminException(String message) {
        super(message);
    }

    public AdminException(String message, String actionName) {
        super(message);
        this.actionName = actionName;
    }

    public AdminException(String message, int resultcode) {
        super(message);
        this.resultcode = resultcode;
    }

    public AdminException(String message, Throwable cause) {
        super(message, cause);
        removeStackTrace();
    }

    public AdminException(String message, int resultcode, Throwable cause) {
        super(message, cause);
        this.resultcode = resultcode;
        removeStackTrace();
    }

    public AdminException(String message, int resultcode, JSONObject feedback) {
        super(message);
        this.feedback = feedback;
        this.resultcode = resultcode;
    }

    public AdminException(String message, Throwable cause, int resultcode, JSONObject feedback) {
        super(message, cause);
        this.feedback = feedback;
        this.resultcode = resultcode;
        removeStackTrace();
    }

    public AdminException(String message, String actionName, int resultcode, Throwable cause) {
        super(message, cause);
        this.actionName = actionName;
        this.resultcode = resultcode;
        removeStackTrace();
    }

    public AdminException(String message, String actionName, Throwable cause, int resultcode, JSONObject feedback) {
        super(message, cause);
        this.feedback = feedback;
        this.actionName = actionName;
        this.resultcode = resultcode;
        removeStackTrace();
    }

    /**
     * Keeps only frame 0, the frame where this exception was constructed, so a trace of 12 frames
     * becomes 1 while a trace of 0 or 1 frames is left unchanged. Only this exception's own trace
     * is cut; the cause keeps its trace.
     */
    private void removeStackTrace() {
        StackTraceElement[] stack = getStackTrace();
        if (stack.length > 1) {
            setStackTrace(new StackTraceElement[]{stack[0]});
        }
    }

    public JSONObject getFeedback() {
        return feedback;
    }

    public int getResultCode() {
        return resultcode;
    }

    public String getActionName() {
        return actionName;
    }
}

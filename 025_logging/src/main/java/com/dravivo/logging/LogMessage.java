/*
 * Holds one log entry: its node, level, message object, cause and time in epoch milliseconds, plus
 * a prefix that, unlike the other fields, can be changed after construction.
 */
package com.dravivo.logging;

public class LogMessage {
    public final ILogNode node;
    public final LogLevel level;
    public final Object message;
    public final Throwable cause;
    public final long timestamp;

    /**
     * Starts empty, so a message never given a prefix carries none.
     */
    public String prefix = "";

    public LogMessage(ILogNode node, LogLevel level, Object message, Throwable cause) {
        // Uses the current clock time in milliseconds when no timestamp is supplied.
        this(node, level, message, cause, System.currentTimeMillis());
    }

    public LogMessage(ILogNode node, LogLevel level, Object message, Throwable cause, long timestamp) {
        this.node = node;
        this.level = level;
        this.message = message;
        this.cause = cause;
        this.timestamp = timestamp;
    }
}

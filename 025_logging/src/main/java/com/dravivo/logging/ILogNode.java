/*
 * A named logger. Implementers supply only name, the three-argument log and isEnabled, and every
 * other method is a default that forwards to those two with a fixed level, passing a null cause
 * when none is given.
 */
package com.dravivo.logging;

public interface ILogNode {
    String name();

    void log(LogLevel level, Object message, Throwable cause);

    default void log(LogLevel level, Object message) { log(level, message, null); }

    /**
     * Lets callers check a level before building a costly message; isTraceEnabled and
     * isDebugEnabled both ask it.
     */
    boolean isEnabled(LogLevel level);

    default boolean isTraceEnabled() { return isEnabled(LogLevel.TRACE); }

    default boolean isDebugEnabled() { return isEnabled(LogLevel.DEBUG); }

    default void trace(Object message) { log(LogLevel.TRACE, message, null); }

    default void trace(Object message, Throwable cause) { log(LogLevel.TRACE, message, cause); }

    default void debug(Object message) { log(LogLevel.DEBUG, message, null); }

    default void debug(Object message, Throwable cause) { log(LogLevel.DEBUG, message, cause); }

    default void info(Object message) { log(LogLevel.INFO, message, null); }

    default void info(Object message, Throwable cause) { log(LogLevel.INFO, message, cause); }

    /**
     * warn logs at the level named WARNING, as LogLevel has no WARN.
     */
    default void warn(Object message) { log(LogLevel.WARNING, message, null); }

    default void warn(Object message, Throwable cause) { log(LogLevel.WARNING, message, cause); }

    default void error(Object message) { log(LogLevel.ERROR, message, null); }

    default void error(Object message, Throwable cause) { log(LogLevel.ERROR, message, cause); }

    default void critical(Object message) { log(LogLevel.CRITICAL, message, null); }

    default void critical(Object message, Throwable cause) { log(LogLevel.CRITICAL, message, cause); }
}

/*
 * Keeps named log nodes and named subscribers in concurrent maps and sends each message to every
 * subscriber whose level for that node the message meets. A per-thread threshold can drop lower
 * levels before any subscriber is asked. Node creation and subscriber registration share one lock,
 * so whichever comes first, the pair gets linked at the subscriber's default level.
 */
package com.dravivo.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.osgi.service.component.annotations.Component;

/** The program's log manager: nodes by name, subscribers with a level per node, and a console subscriber. */
@Component(service = ILogManager.class)
public class LogManagerImpl implements ILogManager {
    private final Map<String, LogNode> nodes = new ConcurrentHashMap<>();
    private final Map<String, LogSubscriber> subscribers = new ConcurrentHashMap<>();
    /**
     * The calling thread's suppression threshold; null means nothing is suppressed.
     */
    private final ThreadLocal<LogLevel> suppressBelow = new ThreadLocal<>();

    public LogManagerImpl() {
        registerLogSubscriber(new ConsoleSubscriber("Console", LogLevel.INFO, System.out));
    }

    @Override
    public ILogNode getLogNode(String name) {
        // Existing nodes are found without locking; only a missing name enters the lock, where
        // computeIfAbsent rechecks.
        LogNode existing = nodes.get(name);
        if (existing != null) return existing;
        synchronized (nodes) {
            return nodes.computeIfAbsent(name, n -> {
                LogNode node = new LogNode(n);
                for (LogSubscriber s : subscribers.values()) s.getSubscriptions().putIfAbsent(node, s.getDefaultLevel());
                return node;
            });
        }
    }

    @Override
    public void registerLogSubscriber(LogSubscriber subscriber) {
        synchronized (nodes) {
            for (LogNode node : nodes.values()) subscriber.getSubscriptions().putIfAbsent(node, subscriber.getDefaultLevel());
            // The subscriptions are seeded before the subscriber is published, under the lock. A
            // subscriber with a name already in use replaces the earlier one.
            subscribers.put(subscriber.getName(), subscriber);
        }
    }

    @Override
    public Map<String, LogSubscriber> allSubscribers() {
        return Collections.unmodifiableMap(subscribers);
    }

    @Override
    public <T> T suppressLogMessagesInThreadBelow(LogLevel threshold, Supplier<T> body) {
        LogLevel previous = suppressBelow.get();
        suppressBelow.set(threshold);
        try {
            return body.get();
        } finally {
            // Restores the outer threshold, so after nested WARNING then ERROR calls, WARNING
            // applies again.
            if (previous == null) suppressBelow.remove(); else suppressBelow.set(previous);
        }
    }

    private static boolean accepts(LogSubscriber s, ILogNode node, LogLevel level) {
        LogLevel subscribed = s.getSubscriptions().get(node);
        // A node missing from the map is rejected; otherwise the level passes by enum order, so
        // WARNING passes INFO and DEBUG fails it.
        return subscribed != null && level.compareTo(subscribed) >= 0;
    }

    private final class LogNode implements ILogNode {
        private final String name;

        LogNode(String name) { this.name = name; }

        @Override
        public String name() { return name; }

        @Override
        public boolean isEnabled(LogLevel level) {
            LogLevel threshold = suppressBelow.get();
            if (threshold != null && level.compareTo(threshold) < 0) return false;
            for (LogSubscriber s : subscribers.values()) if (accepts(s, this, level)) return true;
            return false;
        }

        @Override
        public void log(LogLevel level, Object message, Throwable cause) {
            LogLevel threshold = suppressBelow.get();
            if (threshold != null && level.compareTo(threshold) < 0) return;
            LogMessage logMessage = null;
            for (LogSubscriber s : subscribers.values()) {
                if (!accepts(s, this, level)) continue;
                // The message is built lazily, once, and the same instance goes to each subscriber
                // that accepts it.
                if (logMessage == null) logMessage = new LogMessage(this, level, message, cause);
                s.processMessage(logMessage);
            }
        }

        @Override
        public String toString() { return name; }
    }

    /** Writes each message as one line, followed by the stack trace of its cause. */
    public static class ConsoleSubscriber extends LogSubscriber {
        private final PrintStream out;

        public ConsoleSubscriber(String name, LogLevel level, PrintStream out) {
            super(name, level);
            this.out = out;
        }

        @Override
        public void processMessage(LogMessage m) {
            // A new formatter is made per message because SimpleDateFormat is not thread-safe.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(m.timestamp));
            // The lock keeps a message's line and stack trace together.
            synchronized (out) {
                out.println(time + " " + m.level + " - " + m.node.name() + ": " + m.prefix + m.message);
                if (m.cause != null) m.cause.printStackTrace(out);
            }
        }
    }
}

package com.dravivo.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Receives the messages of the nodes it subscribes to, at or above the level of each subscription. */
public abstract class LogSubscriber {
    private final String name;
    private final LogLevel defaultLevel;
    private final Map<ILogNode, LogLevel> subscriptions = new ConcurrentHashMap<>();

    protected LogSubscriber(String name, LogLevel defaultLevel) {
        this.name = name;
        this.defaultLevel = defaultLevel;
    }

    public String getName() { return name; }

    /** The level a node gets when it is created or when this subscriber is registered. */
    public LogLevel getDefaultLevel() { return defaultLevel; }

    /** Node to level; the log manager fills it. */
    public Map<ILogNode, LogLevel> getSubscriptions() { return subscriptions; }

    public abstract void processMessage(LogMessage message);
}

package com.dravivo.logging;

import java.util.Map;
import java.util.function.Supplier;

public interface ILogManager {
    /** Returns the node of this name, creating it on first use. */
    ILogNode getLogNode(String name);

    void registerLogSubscriber(LogSubscriber subscriber);

    /** Subscribers by name. */
    Map<String, LogSubscriber> allSubscribers();

    /** Runs the body with messages below the threshold dropped in the calling thread. */
    <T> T suppressLogMessagesInThreadBelow(LogLevel threshold, Supplier<T> body);
}

/*
 * Lifecycle contract for the runtime: it is initialized with its container, started, handed
 * request/response pairs, shut down, and reports its current state. Start and shutdown report
 * failures as AdminException.
 */
package com.dravivo.m2ee.api;

public interface IMxRuntime {
    String CHARSET = "UTF-8";

    RuntimeState getStatus();

    void initialize(IAppContainer config);

    void start() throws AdminException;

    void processRequest(IMxRuntimeRequest req, IMxRuntimeResponse resp) throws Exception;

    void shutdown() throws AdminException;

    static enum RuntimeState {
        FEUT("feut"),
        CREATED("created"),
        STARTING("starting"),
        STARTING_HAS_MODELCONF("starting"),
        STARTING_HAS_CORE("starting"),
        STARTING_INITIALIZING_CONNECTIONBUS("starting"),
        STARTING_HAS_NO_DB("starting"),
        STARTING_HAS_CONNECTIONBUS("starting"),
        STARTING_CONNECTIONBUS_RUNNING("starting"),
        BROKEN("broken"),
        RUNNING("running"),
        STOPPING("stopping"),
        STOPPED("stopped");
        private final String description;

        private RuntimeState(String description) {
            this.description = description;
        }

        /**
         * Returns the lowercase description rather than the constant name, and all seven STARTING
         * constants print as "starting". Compare the enum constants themselves, not their strings,
         * when the exact startup phase matters.
         */
        public String toString() {
            return this.description;
        }
    }
}

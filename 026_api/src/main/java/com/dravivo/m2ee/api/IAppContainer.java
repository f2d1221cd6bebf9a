/*
 * Container-side contract a runtime uses to reach its host: runtime lookup, the MIME type table,
 * registration of admin and monitoring actions and websocket endpoints, admin handler shutdown,
 * and process exit codes.
 */
package com.dravivo.m2ee.api;

import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;

public interface IAppContainer {

    int EXIT_CODE_WOOT = 0;
    /**
     * The nonzero exit codes separate port conflicts and an unsupported JDK from other errors.
     */
    int EXIT_CODE_UNKNOWN_ERROR = 1;
    int EXIT_CODE_ADMIN_PORT_IN_USE = 2;
    int EXIT_CODE_RUNTIME_PORT_IN_USE = 3;
    int EXIT_CODE_INVALID_JDK_VERSION = 4;

    IMxRuntime getRuntime();

    String getMimeType(String extension);

    void addMimeType(String mimeType, String extension);

    void registerAdminAction(AdminAction adminAction);

    void registerMonitoringAction(AdminAction monitoringAction);

    void registerWebSocketEndpoint(String path, Endpoint endpoint) throws DeploymentException;

    void shutdownAdminHandler() throws Exception;
}

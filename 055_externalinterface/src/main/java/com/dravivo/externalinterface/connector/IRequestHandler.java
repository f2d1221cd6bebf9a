package com.dravivo.externalinterface.connector;

import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;

/** Handles the runtime requests whose path starts with the name it is registered under. */
public interface IRequestHandler {
    void doProcessRequest(IMxRuntimeRequest request, IMxRuntimeResponse response, String path) throws Exception;
}

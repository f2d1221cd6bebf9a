/*
 * Routes runtime requests to handlers registered by name. The first path segment, including its
 * trailing slash, selects a handler; when no handler has that name, the one registered under "" is
 * used. Each name maps both to a handler and to a RequestHandlerStatistics object that is also
 * registered as a JMX bean. Additions, removals and lookups share the connector's lock so the two
 * maps stay in step. Any exception during handling is turned into a response status by
 * processException.
 */
package com.dravivo.external.connector;

import com.dravivo.basis.impl.JmxBeanRegistrar;
import com.dravivo.external.mxclientsystem.exceptions.ClientException;
import com.dravivo.external.mxclientsystem.exceptions.UnknownClientException;
import com.dravivo.externalinterface.connector.IRequestHandler;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.util.classloading.Runner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MxRuntimeConnector {

    protected final ILogNode logger;
    
    /**
     * Registration, removal and lookup are guarded by this connector's lock so both maps change
     * together.
     */
    private final Map<String, IRequestHandler> handlers = new HashMap<String, IRequestHandler>();
    /**
     * A ConcurrentHashMap, so callers of getRequestStatistics can read it without the lock while
     * registration writes to it under the lock.
     */
    private final Map<String, RequestHandlerStatistics> requestStatistics = new ConcurrentHashMap<String, RequestHandlerStatistics>();
    private final JmxBeanRegistrar jmxBeanRegistrar;

    protected static final String XAS_ID = "XASID";

    public MxRuntimeConnector(ILogManager logifyManager, JmxBeanRegistrar jmxBeanRegistrar) {
        this.logger = logifyManager.getLogNode("Connector");
        this.jmxBeanRegistrar = jmxBeanRegistrar;
    }

    public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) {
    	// Read once, so the trace check below does not query the logger again.
    	final boolean traceEnabled = logger.isTraceEnabled();
        if (request == null) {
            // A null request is answered with 400 and an error text, and no handler is looked up.
            response.setStatus(400);
            response.sendError("Request must not be null");
        } 
        else {
	    	if (request.isFileUpload()) {
	    		// Uploads are marked no-store so caches do not keep them.
	    		response.addHeader("Cache-Control", "no-store");
	    		
	    	}
            // Drops the first character, the leading slash. For example "/api/items/5" becomes
            // "api/items/5"; the slash at index 3 gives handler "api/" and remainder "items/5".
            // "/xas" gives handler "xas" and an empty remainder.
            String resourcePath = request.getResourcePath().substring(1);
            String handler;
            String pathRemainder = "";
            int firstSlashIndex = resourcePath.indexOf("/");
            if (firstSlashIndex != -1) {
                // Includes the first slash, e.g. "handler/"
                handler = resourcePath.substring(0, firstSlashIndex + 1);
                // Pass the text after the first slash (such as /handler/pathRemainder)
                pathRemainder = resourcePath.substring(firstSlashIndex + 1);
            } 
            else {
                handler = resourcePath;
            }

            if(traceEnabled) {
            	logger.trace(new StringBuilder("Request: ").append(resourcePath)
                            .append(" split into: handler: ").append(handler)
                            .append(" and pathRemainder: ").append(pathRemainder));
            }

            try {
                final boolean named;
                final IRequestHandler found;
                final RequestHandlerStatistics stats;
                // Both maps are read under the same lock that registration uses, so the handler
                // and statistics come from the same registration. An unknown name falls back to
                // the "" entry in both.
                synchronized (this) {
                    named = handlers.containsKey(handler);
                    found = handlers.get(named ? handler : "");
                    stats = requestStatistics.get(named ? handler : "");
                }
                if (!named) {
                    // Try looking for a "default" handler
                    if (found != null) {
                        stats.updateStatisticsForRequest();
                        // The default handler receives the whole resource path, not the remainder,
                        // and runs without switching the context class loader.
                        found.doProcessRequest(request, response, resourcePath);
                    } 
                    else {
                        logger.error("Could not find a handler for resource: '"
                                + request.getResourcePath() + "', has the Runtime been started yet?");
                        // Neither a named nor a default handler exists, for example before
                        // handlers are registered or after shutdown.
                        response.setStatus(503);
                    }
                } 
                else {
                    stats.updateStatisticsForRequest();
                    final IRequestHandler localHander = found;
                    final String finalPathRemainder = pathRemainder;
                    // The handler runs with its own class loader set as the context class loader
                    // for the duration of the call.
                    Runner.withContextClassLoader(localHander.getClass().getClassLoader(), () -> {
                    	localHander.doProcessRequest(request, response, finalPathRemainder);
                    	return null;
                    });
                }
            } catch (Exception e) {
                // Catches failures from the statistics update and from the handler alike.
                processException(e, response);
            }
        }
    }

    public void processException(Exception e, IMxRuntimeResponse response) {
        // A ClientException keeps its own status code. Anything else is wrapped in
        // UnknownClientException, which yields 560.
        ClientException error = (e instanceof ClientException) ? (ClientException) e : new UnknownClientException(
                e);
        this.logger.error(e);
        response.setStatus(error.getStatusCode());
    }

    public synchronized void addRequestHandler(String name, IRequestHandler handler) {
        if (handlers.containsKey(name)) {
            // Re-registering a name first unregisters the old statistics bean, so the new bean can
            // be registered under the same name and the counters start again from a fresh object.
            removeRequestHandler(name);
        }
        handlers.put(name, handler);
        RequestHandlerStatistics stats = new RequestHandlerStatistics();
        requestStatistics.put(name, stats);
        jmxBeanRegistrar.registerRequestHandlerStatisticsMBean(name, stats);
    }

    public synchronized void removeRequestHandler(String name) {
        handlers.remove(name);
        requestStatistics.remove(name);
        jmxBeanRegistrar.unregisterRequestHandlerStatisticsMBean(name);
    }

    public synchronized void shutdown() {
        // Later requests then get 503. No beans are unregistered here, since jmxBeanRegistrar is
        // not called.
        handlers.clear();
        requestStatistics.clear();
    }

    public Map<String, RequestHandlerStatistics> getRequestStatistics() {
        // Returns the live map, not a copy, so callers see later additions and removals.
        return this.requestStatistics;
    }

}

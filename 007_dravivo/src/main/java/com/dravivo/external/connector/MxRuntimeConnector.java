/*
 * Dispatches runtime requests to registered handlers, keyed by the first segment of the resource
 * path, and falls back to a handler registered under the empty name when no key matches. Each
 * handler has a RequestHandlerStatistics object that is updated per request and registered as a
 * JMX MBean. addRequestHandler and removeRequestHandler keep the handler map, the statistics map
 * and the MBean registration in step. Failures from any handler end in processException, which
 * turns them into an HTTP status.
 */
package com.dravivo.external.connector;

import com.dravivo.basis.impl.JmxBeanRegistrar;
import com.dravivo.external.mxclientsystem.exceptions.ClientException;
import com.dravivo.external.mxclientsystem.exceptions.UnknownClientException;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.util.classloading.Runner;

import java.util.HashMap;
import java.util.Map;

public class MxRuntimeConnector {

  protected final ILogNode logger;
  private final Map<String, RequestHandler> handlers = new HashMap<>();
  private final Map<String, RequestHandlerStatistics> requestStatistics = new HashMap<>();
  private final JmxBeanRegistrar jmxBeanRegistrar;

  public MxRuntimeConnector(ILogManager logManager, JmxBeanRegistrar jmxBeanRegistrar) {
    logger = logManager.getLogNode("Connector");
    this.jmxBeanRegistrar = jmxBeanRegistrar;
  }

  protected static final String XAS_ID = "XASID";

  public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) {
    boolean isTraceEnabled = logger.isTraceEnabled();
    if (request == null) {
      response.setStatus(400);
      response.sendError("Request must not be null");
      return;
    }
    // to prevent caching of file upload responses. Might be overwritten by a request handler
    if (request.isFileUpload()) {
      response.addHeader("Cache-Control", "no-store");
    }

    // The first character is dropped before splitting. For "/xas/foo" this gives "xas/foo", then
    // handler "xas/" (slash kept) and pathRemainder "foo". So a handler reached through a sub-path
    // must be registered with a trailing slash, while a bare "/xas" looks up "xas".
    String resourcePath = request.getResourcePath().substring(1);
    String handler = null;
    String pathRemainder = "";

    int firstSlashLocation = resourcePath.indexOf("/");
    if (firstSlashLocation != -1) {
      handler = resourcePath.substring(0, firstSlashLocation + 1);
      pathRemainder = resourcePath.substring(firstSlashLocation + 1);
    } else {
      handler = resourcePath;
    }
    if (isTraceEnabled) logger.trace("Request: " + resourcePath + " split into: handler: " + handler
            + " and pathRemainder: " + pathRemainder);

    try {
      if (!handlers.containsKey(handler)) {
        // The empty-name fallback receives the whole stripped path instead of the remainder.
        // Without a fallback the request is answered with 503 and no body.
        if (handlers.get("") != null) {
          this.requestStatistics.get("").updateStatisticsForRequest();
          handlers.get("").doProcessRequest(request, response, resourcePath);
        } else {
          logger.error("Could not find a handler for resource: '"
                  + request.getResourcePath() +"', has the Runtime been started yet?");
          response.setStatus(503);
        }
      } else {
        this.requestStatistics.get(handler).updateStatisticsForRequest();
        RequestHandler handlerObject = handlers.get(handler);
        final String finalPathRemainder = pathRemainder;
        // The handler is run through Runner.doRunUsingClassLoaderOf, passing the handler's own
        // class.
        new Runner<Boolean>() {
          @Override
          public Boolean execute() throws Exception {
            handlerObject.doProcessRequest(request, response, finalPathRemainder);
            return true;
          }
        }.doRunUsingClassLoaderOf(handlerObject.getClass());
      }
    } catch (Exception ex) {
      // Exceptions from the fallback handler end up here as well, because both branches sit in the
      // same try.
      processException(ex, response);
    }
  }

  public void processException(Exception ex, IMxRuntimeResponse response) {
    // Non-client exceptions are wrapped so that a status code is always available. The original
    // exception is what gets logged.
    ClientException exception = (ex instanceof ClientException)
            ? (ClientException) ex
            : new UnknownClientException(ex);
    logger.error(ex);
    response.setStatus(exception.getStatusCode());
  }

  public void addRequestHandler(String handlerName, RequestHandler handler) {
    // Replacing a name goes through removal first, so the old MBean is unregistered before the new
    // one is registered, and the statistics start again from a new object.
    if (handlers.containsKey(handlerName)) {
      removeRequestHandler(handlerName);
    }
    handlers.put(handlerName, handler);
    RequestHandlerStatistics requestHandlerStatistics = new RequestHandlerStatistics();
    this.requestStatistics.put(handlerName, requestHandlerStatistics);
    jmxBeanRegistrar.registerRequestHandlerStatisticsMBean(handlerName, requestHandlerStatistics);
  }

  public void removeRequestHandler(String handlerName) {
    handlers.remove(handlerName);
    this.requestStatistics.remove(handlerName);
    jmxBeanRegistrar.unregisterRequestHandlerStatisticsMBean(handlerName);
  }

  public void shutdown() {
    // After this, each request falls to the 503 branch, because no handler remains, not even the
    // empty-name fallback.
    handlers.clear();
    this.requestStatistics.clear();
  }

  public Map<String, RequestHandlerStatistics> getRequestStatistics() {
    // Returns the live map that dispatch updates, not a copy.
    return requestStatistics;
  }
}

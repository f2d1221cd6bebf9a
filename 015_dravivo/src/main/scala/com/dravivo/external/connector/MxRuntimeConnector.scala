/*
 * Routes each runtime request to a request handler registered by name, picking the handler from
 * the leading part of the resource path and passing it the rest. Handlers and their per-name
 * statistics live in two concurrent maps. addRequestHandler and removeRequestHandler keep these
 * maps in step and register or unregister a statistics MBean. Unmatched paths go to the resource
 * handler when one exists, otherwise they get status 503.
 */
package com.dravivo.external.connector

import com.dravivo.basis.conf.HandlerConstants
import com.dravivo.basis.impl.JmxBeanRegistrar
import com.dravivo.core.conf.Configuration
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.m2ee.api._
import com.dravivo.metrics.InternalMetrics
import com.dravivo.util.classloading.Runner
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.collection.concurrent.TrieMap

@Component(
  service = Array(classOf[MxRuntimeConnector])
)
class MxRuntimeConnector @Activate() (
  @Reference logManager: ILogManager,
  @Reference jmxBeanRegistrar: JmxBeanRegistrar,
  @Reference metrics: InternalMetrics,
  @Reference config: Configuration
)
{

  private val handlers = new TrieMap[String, IRequestHandler]()
  private val requestStatistics = new TrieMap[String, RequestHandlerStatistics]()
  private val logger: ILogNode = logManager.getLogNode("Connector")

  def processRequest(request: MxRuntimeRequest, response: MxRuntimeResponse): Unit = {

    if (request == null) {
      response.setStatus(400)
      response.sendError("Request must not be null")
      return
    }

    // Blocked requests stop here with 429, written straight to the servlet response, so no handler
    // or statistics are touched.
    if (request.shouldBeBlocked) {
      response.getHttpServletResponse.sendError(429, "Too many invalid requests")
      if (logger.isTraceEnabled) logger.trace("Request from " + request.getRemoteAddr + " blocked: too many invalid requests")
      return
    }

    if (request.isFileUpload) {
      response.addHeader("Cache-Control", "no-store")
    }

    // assuming request starts with '/'
    // cut off first '/' char
    val requestPath = request.getResourcePath.substring(1)
    // The handler key keeps its trailing slash, so "api/users/1" splits into "api/" and "users/1",
    // while "xas" splits into "xas" and "". Handlers that take sub-paths must be registered with
    // the slash included.
    // A handler registered under several segments ("rest/shop/v1/") takes its sub-paths; the longest such name wins.
    val (handlerType, pathRemainder) = handlers.keys.filter(k => k.endsWith("/") && requestPath.startsWith(k)).maxByOption(_.length)
      .map(k => (k, requestPath.substring(k.length))).getOrElse(requestPath.indexOf("/") match {
      // Reached only when no registered name ending in '/' prefixes the path: with keys 'rest/'
      // and 'rest/shop/v1/', the path 'rest/shop/v1/items' was already matched to 'rest/shop/v1/'
      // with remainder 'items'.
      case -1 =>
        (requestPath, "")
      case i =>
        (requestPath.substring(0, i + 1), requestPath.substring(i + 1))
    })

    if (logger.isTraceEnabled) logger.trace("Request: " + requestPath + " split into: handler: " + handlerType + " and pathRemainder: " + pathRemainder)

    try {
      handlers.get(handlerType) match {
        case Some(requestHandler) =>
          // Counted before the call, so requests whose handler throws are counted too.
          requestStatistics.get(handlerType).foreach(_.incrementRequests())
          // The handler runs with its own class loader set as the context class loader.
          Runner.withContextClassLoader(requestHandler.getClass.getClassLoader, () => requestHandler.doProcessRequest(request, response, pathRemainder))

        case None =>
          handlers.get(HandlerConstants.ResourceHandler) match {
            case Some(resourceHandler) =>
              requestStatistics.get(HandlerConstants.ResourceHandler).foreach(_.incrementRequests())
              // The fallback handler gets the whole path, not the split remainder, and runs on the
              // caller's context class loader.
              resourceHandler.doProcessRequest(request, response, requestPath)
            case None =>
              logger.error("Could not find a handler for resource: '" + request.getResourcePath + "', has the Runtime been started yet?")
              response.setStatus(503)
          }
      }

    } catch {
      // Any exception from a handler ends up as status 560 here.
      case e: Exception =>
        processException(e, response)
    }
  }

  def processException(exception: Exception, response: IMxRuntimeResponse): Unit = {
    logger.error(exception)
    //We are using a non standard HTTP status code to indicate that an exception was thrown
    response.setStatus(560)
  }

  /**
   * Re-adding a name first removes the old entry, so its statistics MBean is unregistered before
   * the new one is registered and the local count restarts at zero.
   */
  def addRequestHandler(name: String, requestHandler: IRequestHandler): Unit = {
    if (handlers.contains(name)) {
      removeRequestHandler(name)
    }

    handlers.put(name, requestHandler)
    logger.info("Added request handler '" + name + "' with class '" + requestHandler.getClass.getCanonicalName + "'")
    val statistics = new RequestHandlerStatistics(name, metrics, config.getXASId)
    requestStatistics.put(name, statistics)
    jmxBeanRegistrar.registerRequestHandlerStatisticsMBean(name, statistics)
  }

  def removeRequestHandler(name: String): Unit = {
    handlers.remove(name)
    requestStatistics.remove(name)
    jmxBeanRegistrar.unregisterRequestHandlerStatisticsMBean(name)
  }

  /**
   * Afterwards every request falls through to the 503 branch, since the resource handler is
   * cleared too.
   */
  def shutdown(): Unit = {
    handlers.clear()
    requestStatistics.clear()
  }

  /**
   * An immutable snapshot of which names exist; the statistics objects in it stay live, so their
   * counts keep changing.
   */
  def getRequestStatistics: Map[String, RequestHandlerStatistics.ReadOnly] = {
    requestStatistics.toMap
  }

}

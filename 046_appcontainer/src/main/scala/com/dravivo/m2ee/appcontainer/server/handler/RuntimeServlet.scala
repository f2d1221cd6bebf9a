/*
 * Adapts each servlet call on the runtime port into the runtime's request and response wrappers
 * and passes them to the runtime's processRequest. The response wrapper uses the Strict SameSite
 * policy. After processing, the wrapper's writer is flushed. An exception is logged with the
 * request URI.
 */
package com.dravivo.m2ee.appcontainer.server.handler

import com.dravivo.core.conf.Configuration
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.AppContainer
import com.dravivo.m2ee.appcontainer.server.SameSitePolicy
import com.dravivo.m2ee.appcontainer.server.request.{HttpMxRuntimeRequest, HttpMxRuntimeResponse}
import com.dravivo.util.InvalidRequestLimiterManager
import org.eclipse.jetty.util.thread.QueuedThreadPool

import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

/**
 * Serves the runtime port: hands every request to the runtime's processRequest.
 */
class RuntimeServlet(appContainer: AppContainer, logger: ILogNode, threadPool: QueuedThreadPool,
                     invalidRequestLimiterManager: InvalidRequestLimiterManager, configuration: Configuration) extends HttpServlet {

  override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    if (threadPool.isLowOnThreads) logger.warn("Runtime server is low on threads")
    // A getter that throws, a null or an empty string all give None here.
    val rootUrl = scala.util.Try(configuration.getApplicationRootUrl).toOption.filter(u => u != null && u.nonEmpty)
    val mxRequest = new HttpMxRuntimeRequest(request, appContainer, invalidRequestLimiterManager, rootUrl)
    val mxResponse = new HttpMxRuntimeResponse(request, response, SameSitePolicy.Strict)
    try {
      appContainer.getRuntime.processRequest(mxRequest, mxResponse)
      // The cast assumes Jetty's HttpOutput. The flush is skipped when processRequest has already
      // closed the stream.
      if (!response.getOutputStream.asInstanceOf[org.eclipse.jetty.server.HttpOutput].isClosed) mxResponse.getWriter.flush()
    } catch {
      case e: Exception =>
        logger.error("Error while processing request " + request.getRequestURI, e)
        // A committed response has already sent its status and headers, so a 500 is only sent
        // before that point.
        if (!response.isCommitted) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
    }
  }
}

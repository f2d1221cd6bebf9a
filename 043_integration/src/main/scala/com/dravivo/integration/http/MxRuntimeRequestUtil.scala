package com.dravivo.integration.http

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.util.UriUtil
import com.dravivo.m2ee.api.IMxRuntimeRequest

object MxRuntimeRequestUtil {
  implicit final class RichIMxRuntimeRequest(val request: IMxRuntimeRequest) extends AnyVal {
    def log()(implicit logContext: LogContext, d: DummyImplicit): Unit = log(logContext)

    /** Traces the method, URL and headers of the incoming request; the body is left unread. */
    def log(logContext: LogContext): Unit =
      if (logContext.logger.isTraceEnabled)
        logContext.logger.trace(s"Received request ${request.getHttpServletRequest.getMethod} ${UriUtil.fullUrl(request)}\n${HttpHeaders(request).mkStringTrace}")
  }
}

package com.dravivo.integration.actions.microflow

import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.http.HttpResponseImpl
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

/**
 * The System.HttpResponse object of a received response. With success (content needed) the content is buffered,
 * stored on the object and still readable from the returned response.
 */
object LatestHttpResponse {
  def apply(integration: InternalIntegration, context: IContext, success: Boolean, response: HttpResponseImpl): (IDravivoObject, HttpResponseImpl) = {
    val newResponse = if (success) response.toReusableHttpResponse else response
    val content = if (success) newResponse.getStream.map(s => new String(s.readAllBytes(), UTF_8)) else None
    (HttpResponseImpl.asDravivoObject(integration.core, context, newResponse, content), newResponse)
  }
}

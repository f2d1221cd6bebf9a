package com.dravivo.integration.requesthandlers

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.http.HttpHeaders._
import com.dravivo.integration.rest.publish.{ DocProcessors, ResourceNotFoundResponse }
import com.dravivo.m2ee.api.{ IMxRuntimeRequest => MxRuntimeRequest, IMxRuntimeResponse => MxRuntimeResponse }

/** The documentation of published services below a doc handler path: the first processors that answer the path win, else 404. */
class DocRequestHandler(processors: Vector[DocProcessors]) extends RequestHandler {
  override def processRequest(request: MxRuntimeRequest, response: MxRuntimeResponse, path: String): Unit =
    ServiceRequestHandler.write(processors.iterator.flatMap(_.process(path, request)).nextOption().getOrElse(ResourceNotFoundResponse(request.accept)), response)
}

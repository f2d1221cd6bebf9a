/*
 * Picks how a REST operation microflow's return value becomes an HTTP response. The inputs are
 * bundled into one MicroflowExecutionResult, and each handler object's unapply is tried in a fixed
 * order; the first Some wins. If no handler accepts the result, a MicroflowException is thrown.
 * The trait gives handlers a shared way to merge their produced value with an HTTP response object
 * the microflow may have built.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import akka.http.scaladsl.model.StatusCode
import akka.http.scaladsl.model.StatusCodes.custom
import com.dravivo.basis.value.{DravivoValue, PrimitiveValue}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.rest.publish.{HttpResponse, ResponseType, ValueResponse}
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

import scala.util.Try

object RestMicroflowResultHandler {
  def apply(dataType: IDataType, value: Option[DravivoValue], request: IMxRuntimeRequest, httpResponse: Option[HttpResponse], context: IContext, integration: InternalIntegration, exportMapping: Option[ModelExportMapping]): ResponseType = {
    val result: MicroflowExecutionResult = MicroflowExecutionResult(dataType, value, request, httpResponse, context, integration, exportMapping)

    // Order sets precedence: a result that two handlers could match is handled by the earlier one,
    // so reordering changes responses.
    HttpResponseMicroflowResultHandler.unapply(result) orElse
      EmptyMicroflowResultHandler.unapply(result) orElse
      ObjectOrListMicroflowResultHandler.unapply(result) orElse
      FileDocumentMicroflowResultHandler.unapply(result) orElse
      PrimitiveMicroflowResultHandler.unapply(result) getOrElse {
      throw new MicroflowException(context, s"Return type ${dataType.getObjectType} is not supported in REST operation microflows. Are you missing a mapping?")
    }
  }
}

trait RestMicroflowResultHandler {
  protected def getValueResponse(primitive: Option[PrimitiveValue], httpResponse: Option[HttpResponse], extraHeaders: HttpHeaders = HttpHeaders()): ValueResponse = {
    httpResponse match {
      case Some(resp) =>
        // A status int that Akka has no registered code for makes int2StatusCode throw. Such a
        // code, for example 299, becomes a custom status with an empty reason phrase.
        val statusCode = Try(StatusCode.int2StatusCode(resp.statusCode))
          .getOrElse(custom(resp.statusCode, ""))

        ValueResponse(
          content = primitive orElse resp.content,
          headers = resp.headers.overrideWith(extraHeaders),
          statusCode = statusCode
        )
      case None =>
        // Without a microflow HTTP response, only the value and the extra headers are set, and
        // ValueResponse's default status applies.
        ValueResponse(
          content = primitive,
          headers = extraHeaders
        )
    }
  }
}

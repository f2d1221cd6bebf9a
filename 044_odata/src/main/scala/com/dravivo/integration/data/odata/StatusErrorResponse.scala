/*
 * Error values for the OData endpoints: a status with its message and allowed methods, an error
 * body with per-target details, and an exception carrying the status response.
 */
package com.dravivo.integration.data.odata

import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import com.dravivo.integration.model.services.ModelHttpMethod

case class StatusErrorResponse(statusCode: StatusCode, message: String, allowedMethods: Seq[ModelHttpMethod] = Nil)

object StatusErrorResponse {
  val notFound: StatusErrorResponse = StatusErrorResponse(StatusCodes.NotFound, "Resource not found.")
}

case class ErrorDetail(target: Option[String], message: String)

case class ErrorResponse(code: String, message: String, details: List[ErrorDetail] = Nil)

case class ODataException(statusErrorResponse: StatusErrorResponse, cause: Option[Throwable] = None)
  extends Exception(statusErrorResponse.message, cause.orNull)

object ODataException {
  /**
   * Wraps the cause with Option, so a null cause gives an exception without a cause.
   */
  def apply(statusErrorResponse: StatusErrorResponse, cause: Throwable): ODataException =
    ODataException(statusErrorResponse, Option(cause))
}

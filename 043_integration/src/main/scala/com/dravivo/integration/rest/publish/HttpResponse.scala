/*
 * Reads the status code, reason phrase, content and header objects of a response object through
 * the given context, and turns them into a ValueResponse.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.StatusCode
import akka.http.scaladsl.model.StatusCodes.custom
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.util.Try

/** A System.HttpResponse object that a microflow returned or filled: status code, content and headers. */
class HttpResponse(httpResponse: IDravivoObject, context: IContext, integration: InternalIntegration) {
  /**
   * An empty status code member reads as 200.
   */
  def statusCode: Int = Option(httpResponse.getValue[Integer](context, HTTP_RESPONSE_STATUS_CODE)).fold(200)(_.intValue)

  def content: Option[PrimitiveValue] = httpResponse.getContent(integration.core, context, HTTP_MESSAGE_CONTENT)

  def headers: HttpHeaders = HttpHeaders(context,
    httpResponse.associatedObjects(integration.core, context, HTTP_HEADERS_ASSOCIATION, HTTP_HEADER).toVector)

  def response: ValueResponse = {
    val reason = Option(httpResponse.getValue[String](context, HTTP_RESPONSE_REASON_PHRASE)).filter(_.nonEmpty)
    // A non-empty reason phrase makes a custom status with that phrase. Otherwise the standard
    // status for the code is looked up, and a code that the lookup rejects falls back to a custom
    // status with an empty reason.
    val status = reason.fold(Try(StatusCode.int2StatusCode(statusCode)).getOrElse(custom(statusCode, "")))(custom(statusCode, _))
    ValueResponse(content, headers, status)
  }
}

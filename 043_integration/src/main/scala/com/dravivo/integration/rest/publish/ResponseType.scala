/*
 * Defines the response value that published REST and OData calls produce, and factories for error
 * answers. Every error factory goes through InvalidResponse, which picks XML or JSON from the
 * Accept header and escapes the message and detail fields. It also sets Content-Type, and an Allow
 * header when methods are listed. The status code is taken from the StatusErrorResponse.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.headers.Accept
import akka.http.scaladsl.model.{StatusCode, StatusCodes}
import com.dravivo.basis.value.{PrimitiveValue, StringValue}
import com.dravivo.http.HttpHeaders
import com.dravivo.http.mediatype.XmlMediaType
import com.dravivo.integration.data.odata.{ErrorDetail, StatusErrorResponse}
import com.dravivo.integration.model.services.ModelHttpMethod
import org.apache.commons.text.StringEscapeUtils
import spray.json._

/** What a published REST or OData call answers with. */
trait ResponseType

/**
 * With content None, no body is written. Headers default to empty and the status to 200 OK.
 */
case class ValueResponse(content: Option[PrimitiveValue], headers: HttpHeaders = HttpHeaders(), statusCode: StatusCode = StatusCodes.OK)
  extends ResponseType

/** An error body in the format the Accept header asks for: XML when its first XML or JSON range is XML, else JSON. */
object InvalidResponse {
  def apply(error: StatusErrorResponse, accept: Option[Accept], details: List[ErrorDetail] = Nil): ValueResponse = {
    val code = error.statusCode.intValue.toString
    val xml = accept.exists(_.mediaRanges.collectFirst {
      case XmlMediaType(_) => true
      case r if r.matches(akka.http.scaladsl.model.MediaTypes.`application/json`) => false
    }.contains(true))
    val (contentType, body) =
      if (xml) {
        def e(s: String) = StringEscapeUtils.escapeXml10(s)
        // A detail with target "name" and message "required" becomes
        // <detail><target>name</target><message>required</message></detail>. A detail without a
        // target leaves out the target element, and with no details the details wrapper is left
        // out.
        val ds = details.map(d => s"<detail>${d.target.fold("")(t => s"<target>${e(t)}</target>")}<message>${e(d.message)}</message></detail>").mkString
        XmlMediaType.supportedContentTypes.head.value ->
          s"""<?xml version="1.0" encoding="utf-8"?><error><code>$code</code><message>${e(error.message)}</message>${if (ds.isEmpty) "" else s"<details>$ds</details>"}</error>"""
      } else {
        // Each JSON detail object carries message, and carries target only when the detail has
        // one.
        val ds = details.map(d => JsObject(d.target.map(t => "target" -> JsString(t)).toMap + ("message" -> JsString(d.message))))
        val fields = Map("code" -> JsString(code), "message" -> JsString(error.message)) ++
          (if (ds.isEmpty) Map.empty else Map("details" -> JsArray(ds.toVector)))
        "application/json; charset=UTF-8" -> JsObject("error" -> JsObject(fields)).compactPrint
      }
    val headers = HttpHeaders(HttpHeaders.`Content-Type` -> contentType)
    // The Allow value joins the method names with ", ", e.g. "GET, POST". MethodNotAllowedResponse
    // is the factory here that passes methods.
    ValueResponse(Some(StringValue(body)),
      if (error.allowedMethods.isEmpty) headers else headers.set("Allow", error.allowedMethods.map(_.name).mkString(", ")),
      error.statusCode)
  }
}

object InternalServerErrorResponse {
  def apply(message: String, accept: Option[Accept]): ValueResponse =
    InvalidResponse(StatusErrorResponse(StatusCodes.InternalServerError, message), accept)
}

object BadRequestResponse {
  def apply(message: String, accept: Option[Accept]): ValueResponse =
    InvalidResponse(StatusErrorResponse(StatusCodes.BadRequest, message), accept)
}

object UnprocessableResponse {
  def apply(message: String, details: List[ErrorDetail], accept: Option[Accept]): ValueResponse =
    InvalidResponse(StatusErrorResponse(StatusCodes.UnprocessableEntity, message), accept, details)
}

object ResourceNotFoundResponse {
  def apply(accept: Option[Accept]): ValueResponse = InvalidResponse(StatusErrorResponse.notFound, accept)
}

object ServiceNotFoundResponse {
  def apply(path: String, accept: Option[Accept]): ValueResponse =
    InvalidResponse(StatusErrorResponse(StatusCodes.NotFound, s"Service '$path' not found."), accept)
}

object MethodNotAllowedResponse {
  def apply(path: String, accept: Option[Accept], allowed: List[ModelHttpMethod]): ValueResponse =
    InvalidResponse(StatusErrorResponse(StatusCodes.MethodNotAllowed, s"Method not allowed for '$path'.", allowed), accept)
}

/** A 401 that asks for basic authentication in the realm of the server name. */
object UnauthorizedResponse {
  def apply(message: String, accept: Option[Accept], realm: String): ValueResponse = {
    val r = InvalidResponse(StatusErrorResponse(StatusCodes.Unauthorized, message), accept)
    // The challenge is added to the headers InvalidResponse built. A server name of host1 gives
    // Basic realm="host1".
    r.copy(headers = r.headers.set(HttpHeaders.`WWW-Authenticate`, s"""Basic realm="$realm""""))
  }
}

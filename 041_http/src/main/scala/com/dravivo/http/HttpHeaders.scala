/*
 * Builds an ordered, immutable list of HTTP header name/value pairs from several sources: servlet
 * requests and responses, Apache HttpMessage objects, runtime objects holding key and value
 * members, and model header entries whose values are evaluated expressions. It then offers lookups
 * and combining operations on that list. Lookups by name ignore case, and duplicate names are
 * kept, so one header may carry several values. Operations such as set, setDefault, concat and
 * overrideWith leave the instance unchanged and return a new HttpHeaders. The list can be rendered
 * as a trace with Authorization masked, or copied into jakarta.mail InternetHeaders.
 */
package com.dravivo.http

import akka.http.scaladsl.model.ContentType
import org.apache.commons.lang3.StringUtils.normalizeSpace
import com.dravivo.http.constants.HttpConstants
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.model.microflow.{
  ExpressionParser,
  MicroflowExpression
}
import com.dravivo.integration.model.microflows.{
  ModelHttpConfiguration,
  ModelHttpHeaderEntry
}
import com.dravivo.integration.util.IteratorUtil._
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import jakarta.mail.internet.InternetHeaders
import org.apache.http.HttpMessage

import scala.jdk.CollectionConverters._

object HttpHeaders {
  val Accept = "Accept"
  val `Accept-Language` = "Accept-Language"
  val `Content-ID` = "Content-ID"
  val `Content-Length` = "Content-Length"
  val `Content-Type` = "Content-Type"
  val Expect = "Expect"
  val `Content-Disposition` = "Content-Disposition"
  val `Content-Transfer-Encoding` = "Content-Transfer-Encoding"
  val `Content-Language` = "Content-Language"

  val SOAPAction = "SOAPAction"

  val Origin = "Origin"
  val `Access-Control-Max-Age` = "Access-Control-Max-Age"
  val `Access-Control-Allow-Credentials` =
    "Access-Control-Allow-Credentials"
  val `Access-Control-Allow-Headers` = "Access-Control-Allow-Headers"
  val `Access-Control-Allow-Origin` = "Access-Control-Allow-Origin"
  val `Access-Control-Request-Headers` = "Access-Control-Request-Headers"
  val `Access-Control-Allow-Methods` = "Access-Control-Allow-Methods"
  val `Accept-Charset` = "Accept-Charset"

  val `WWW-Authenticate` = "WWW-Authenticate"
  val `User-Agent` = "User-Agent"
  val `OData-Version` = "OData-Version"
  val Prefer = "Prefer"

  /**
   * Extension methods that parse Content-Type and Accept directly from a runtime request; a
   * missing header and one that akka's parser rejects both yield None.
   */
  implicit final class RichMxRuntimeRequest(val request: IMxRuntimeRequest)
      extends AnyVal {
    def contentType: Option[ContentType] =
      Option(request.getHeader(`Content-Type`))
        .flatMap(ContentType.parse(_).toOption)

    def accept: Option[akka.http.scaladsl.model.headers.Accept] =
      Option(request.getHeader(Accept))
        .flatMap(
          akka.http.scaladsl.model.headers.Accept
            .parseFromValueString(_)
            .toOption
        )
  }

  /**
   * Copies every value of every header name, so a name sent several times gives several pairs,
   * grouped by name in the order getHeaderNames returns the names.
   */
  def apply(request: IMxRuntimeRequest): HttpHeaders = {
    val headerNames =
      request.getHttpServletRequest.getHeaderNames.asScala.toVector
    new HttpHeaders(
      for {
        name <- headerNames
        value <- request.getHttpServletRequest.getHeaders(name).asScala
      } yield name -> value
    )
  }

  def apply(response: IMxRuntimeResponse): HttpHeaders = {
    val headerNames =
      response.getHttpServletResponse.getHeaderNames.asScala.toVector
    new HttpHeaders(
      for {
        name <- headerNames
        value <- response.getHttpServletResponse.getHeaders(name).asScala
      } yield name -> value
    )
  }

  def apply(headers: (String, String)*): HttpHeaders = new HttpHeaders(
    headers.toVector
  )

  def apply(message: HttpMessage): HttpHeaders = new HttpHeaders(
    message.getAllHeaders.toBreakoutVector(h => h.getName -> h.getValue)
  )

  /**
   * Reads the HTTP_HEADER_KEY and HTTP_HEADER_VALUE members of each object, keeping the objects'
   * order.
   */
  def apply(
      context: IContext,
      httpHeaderObjects: Vector[IDravivoObject]
  ): HttpHeaders = {
    val key = (_: IDravivoObject).getValue[String](
      context,
      SystemModuleConstants.HTTP_HEADER_KEY
    )
    val value = (_: IDravivoObject).getValue[String](
      context,
      SystemModuleConstants.HTTP_HEADER_VALUE
    )
    new HttpHeaders(httpHeaderObjects.map(o => key(o) -> value(o)))
  }

  /**
   * Evaluates the configured entries and, when authentication is on, appends an Authorization
   * header made of the BASIC_AUTHENTICATION prefix, a space and the base64 of user:password. An
   * expression that evaluates to nothing becomes an empty string, so a missing password encodes
   * "user:".
   */
  def apply(
      httpConfiguration: ModelHttpConfiguration,
      parser: ExpressionParser,
      microflow: Option[Microflow]
  ): HttpHeaders = {
    val headers =
      HttpHeaders(httpConfiguration.headerEntries.toVector, parser, microflow)

    if (httpConfiguration.useAuthentication) {
      val userName =
        eval(httpConfiguration.httpAuthenticationUserName, parser, microflow)
      val password =
        eval(httpConfiguration.authenticationPassword, parser, microflow)
      val authValue = s"$userName:$password".toBase64String

      // Appends rather than replaces, so an Authorization entry already among the configured
      // entries stays, and both are sent.
      headers.concat(
        HttpHeaders(
          HttpConstants.HEADER_AUTHORIZATION -> s"${HttpConstants.BASIC_AUTHENTICATION} $authValue"
        )
      )
    } else {
      headers
    }
  }

  def apply(
      headerEntries: Vector[ModelHttpHeaderEntry],
      parser: ExpressionParser,
      microflow: Option[Microflow]
  ): HttpHeaders = {
    new HttpHeaders(
      headerEntries.map(
        entry => entry.key -> eval(entry.value, parser, microflow)
      )
    )
  }

  // Evaluates the expression, falling back to an empty string
  private def eval(
      expression: String,
      parser: ExpressionParser,
      microflow: Option[Microflow]
  ): String =
    MicroflowExpression(expression, parser)
      .evaluateToString(microflow)
      .getOrElse("")
}

case class HttpHeaders(headers: Vector[(String, String)] = Vector()) {
  import HttpHeaders._

  def foreach[T](f: (String, String) => T): Unit = {
    headers.foreach({ case (k, v) => f(k, v) })
  }

  private def map[T](f: (String, String) => T): Vector[T] =
    headers.map({ case (k, v) => f(k, v) })

  /**
   * Returns the first match in list order, ignoring case; for pairs (content-type, a) and
   * (Content-Type, b), getFirst("CONTENT-TYPE") gives Some(a).
   */
  def getFirst(key: String): Option[String] =
    headers.collectFirst({
      case (k, v) if k.equalsIgnoreCase(key) => v
    })

  /**
   * Returns all values for the name in list order, or an empty vector when the name is absent.
   */
  def apply(key: String): Vector[String] =
    headers.collect({
      case (k, v) if k.equalsIgnoreCase(key) => v
    })

  /**
   * Drops every pair whose name matches ignoring case and appends the new pair at the end, which
   * moves it: [(Accept,x),(Host,h)].set("accept","y") gives [(Host,h),(accept,y)].
   */
  def set(key: String, value: String): HttpHeaders = new HttpHeaders(
    headers.filter({ case (k, _) => !key.equalsIgnoreCase(k) }) :+ (key -> value)
  )

  def concat(httpHeaders: HttpHeaders) = new HttpHeaders(
    headers ++ httpHeaders.headers
  )

  /**
   * Appends only when no name matches ignoring case; an existing pair wins even if its value is
   * empty.
   */
  def setDefault(key: String, value: String): HttpHeaders = {
    getFirst(key) match {
      case Some(_) => this
      case None =>
        new HttpHeaders(headers :+ (key -> value))
    }
  }

  /**
   * Pairs from extraHeaders come first, duplicates included, followed by this list's pairs whose
   * names are absent from extraHeaders: [(A,1),(B,2)] overridden with [(a,9)] gives [(a,9),(B,2)].
   */
  def overrideWith(extraHeaders: HttpHeaders): HttpHeaders = {
    val others = headers
      .filterNot({
        case (key, _) => extraHeaders.getFirst(key).isDefined
      })
    new HttpHeaders(extraHeaders.headers.concat(others))
  }

  /**
   * Produces one line per pair joined by newlines, with the Authorization value masked whatever
   * its case; an empty list gives an empty string.
   */
  def mkStringTrace: String = {
    def stringify(key: String, value: String) =
      if (HttpConstants.HEADER_AUTHORIZATION.equalsIgnoreCase(key))
        s"$key: (omitted)"
      else
        s"$key: $value"
    map(stringify).mkString("\n")
  }

  def contentType: Option[ContentType] =
    getFirst(`Content-Type`).flatMap(ContentType.parse(_).toOption)

  def accept: Option[akka.http.scaladsl.model.headers.Accept] =
    getFirst(Accept).flatMap(
      akka.http.scaladsl.model.headers.Accept
        .parseFromValueString(_)
        .toOption
    )

  def internetHeaders: InternetHeaders = {
    val result = new InternetHeaders

    // normalizeSpace trims each value and collapses inner runs of whitespace to one space before
    // the pair is added, keeping list order.
    foreach((name, value) => result.addHeader(name, normalizeSpace(value)))
    result
  }
}

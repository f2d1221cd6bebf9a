package com.dravivo.integration.odata.publish.uriparser

import java.nio.charset.{Charset, StandardCharsets}

import com.dravivo.core.ICore
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.odata.publish.HttpRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object HttpRequestExtension {

  implicit class Extension(val request: HttpRequest) extends AnyVal {

    /** The charset of the request's Content-Type, UTF-8 when it names none. */
    def charset: Charset =
      request.headers.contentType.flatMap(_.charsetOption).map(_.nioCharset).getOrElse(StandardCharsets.UTF_8)

    /** ApplicationRootUrl when configured, else the server the request was sent to; ends with '/'. */
    def rootUrl(core: ICore): String = {
      val configured = Option(core.getConfiguration.getApplicationRootUrl).filter(_.nonEmpty)
      val url = configured.getOrElse(s"http://${request.serverName}")
      if (url.endsWith("/")) url else url + "/"
    }

    /** A System.HttpRequest object holding this request's URI, HTTP version, headers and the given content. */
    def toHttpRequestObject(core: ICore, context: IContext, content: String): IDravivoObject = {
      val httpRequest = core.instantiate(context, HTTP_REQUEST)
      httpRequest.setValue(context, HTTP_REQUEST_URI, request.uri.toString)
      httpRequest.setValue(context, HTTP_MESSAGE_HTTP_VERSION, request.httpVersion)
      httpRequest.setValue(context, HTTP_MESSAGE_CONTENT, content)
      request.headers.foreach { (key, value) =>
        val header = core.instantiate(context, HTTP_HEADER)
        header.setValue(context, HTTP_HEADER_KEY, key)
        header.setValue(context, HTTP_HEADER_VALUE, value)
        header.setValue(context, HTTP_HEADERS_ASSOCIATION, httpRequest.getId)
      }
      httpRequest
    }
  }
}

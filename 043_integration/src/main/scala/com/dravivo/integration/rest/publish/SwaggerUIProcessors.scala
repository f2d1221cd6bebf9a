package com.dravivo.integration.rest.publish

import com.dravivo.basis.component.InternalCore
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.m2ee.api.IMxRuntimeRequest
import org.apache.commons.text.StringEscapeUtils.escapeEcmaScript

import scala.util.matching.Regex

/** Serves a Swagger UI page for each existing service path, showing the service's OpenAPI document below the doc handler. */
trait SwaggerUIProcessors extends DocProcessors {
  protected def core: InternalCore
  protected def docHandler: String
  protected def filename: String
  protected def serviceExists(servicePath: String): Boolean

  override def processors: Vector[(Regex, Processor)] = requiredResources :+ ("^(.+?)/?$".r -> swaggerUI)

  private def swaggerUI: Processor = (pathMatch, request) => {
    val servicePath = pathMatch.group(1)
    if (!serviceExists(servicePath)) ResourceNotFoundResponse(request.accept)
    else {
      val url = s"${Option(core.getConfiguration.getApplicationRootUrl).filter(_.nonEmpty).getOrElse(request.getRootUrl).stripSuffix("/")}/$docHandler$servicePath/$filename"
      content("text/html; charset=UTF-8",
        s"""<!DOCTYPE html><html><head><meta charset="utf-8"><title>Swagger UI</title><link rel="stylesheet" href="${SwaggerUIProcessors.Dist}/swagger-ui.css"></head>
           |<body><div id="swagger-ui"></div><script src="${SwaggerUIProcessors.Dist}/swagger-ui-bundle.js"></script>
           |<script>SwaggerUIBundle({url: "${escapeEcmaScript(url)}", dom_id: "#swagger-ui"});</script></body></html>""".stripMargin)
    }
  }
}

object SwaggerUIProcessors {
  val Dist = "https://unpkg.com/swagger-ui-dist@5"
}

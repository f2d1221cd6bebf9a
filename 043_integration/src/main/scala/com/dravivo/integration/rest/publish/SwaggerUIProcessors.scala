/*
 * Serves the two Swagger UI asset files and a Swagger UI page for each existing service, alongside
 * the required resources from DocProcessors. Asset requests are read from the class path as UTF-8
 * text. A page request first checks serviceExists. It then builds an HTML page whose script loads
 * the service's OpenAPI document from a URL under the doc handler.
 */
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

  /**
   * The catch-all pattern also matches the asset paths. For "shop/v1/" it captures "shop/v1",
   * because the lazy group leaves the optional trailing slash outside.
   */
  override def processors: Vector[(Regex, Processor)] =
    requiredResources ++ Vector("^swagger-ui/(swagger-ui\\.css|swagger-ui-bundle\\.js)$".r -> asset, "^(.+?)/?$".r -> swaggerUI)

  /** Swagger UI's own files, from the org.webjars:swagger-ui jar on the class path. */
  private def asset: Processor = (pathMatch, _) => {
    // The asset pattern allows only two file names, so only those two resources can be read here.
    val file = pathMatch.group(1)
    val text = scala.util.Using.resource(getClass.getResourceAsStream(s"${SwaggerUIProcessors.Dist}/$file"))(in => new String(in.readAllBytes(), "UTF-8"))
    content(if (file.endsWith(".css")) "text/css; charset=UTF-8" else "text/javascript; charset=UTF-8", text)
  }

  private def swaggerUI: Processor = (pathMatch, request) => {
    val servicePath = pathMatch.group(1)
    if (!serviceExists(servicePath)) ResourceNotFoundResponse(request.accept)
    else {
      val root = s"${Option(core.getConfiguration.getApplicationRootUrl).filter(_.nonEmpty).getOrElse(request.getRootUrl).stripSuffix("/")}/$docHandler"
      val url = s"$root$servicePath/$filename"
      // escapeEcmaScript keeps the document URL from ending the JavaScript string literal early.
      content("text/html; charset=UTF-8",
        s"""<!DOCTYPE html><html><head><meta charset="utf-8"><title>Swagger UI</title><link rel="stylesheet" href="${root}swagger-ui/swagger-ui.css"></head>
           |<body><div id="swagger-ui"></div><script src="${root}swagger-ui/swagger-ui-bundle.js"></script>
           |<script>SwaggerUIBundle({url: "${escapeEcmaScript(url)}", dom_id: "#swagger-ui"});</script></body></html>""".stripMargin)
    }
  }
}

object SwaggerUIProcessors {
  val Dist = "/META-INF/resources/webjars/swagger-ui/5.35.1"
}

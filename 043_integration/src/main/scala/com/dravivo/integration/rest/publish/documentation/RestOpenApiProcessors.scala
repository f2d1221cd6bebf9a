/*
 * Lets a subclass pick the file name and the schema text, while this trait turns every REST
 * service path into an anchored pattern and reads placeholder values from the request.
 */
package com.dravivo.integration.rest.publish.documentation

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.rest.publish.OpenApiProcessors
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.m2ee.api.{IMxRuntimeRequest => Request}

import scala.util.matching.Regex

trait RestOpenApiProcessors extends OpenApiProcessors[ModelPublishedRestService] {

  val integration: InternalIntegration

  protected def fileName: String

  override def servicesByPath: Vector[(Regex, ModelPublishedRestService)] =
    // A trailing slash is stripped first so exactly one slash separates path and file:
    // "rest/orders/" with swagger.json gives ^rest/orders/swagger.json$.
    for (service <- integration.model.restServices)
      yield s"^${service.path.stripSuffix("/")}/$fileName$$".r -> service

  /**
   * The authority keeps any port, so a root URL of scheme https and authority api.local:8443 maps
   * {scheme} to "https" and {host} to "api.local:8443".
   */
  override def parameters(request: Request): Map[String, String] = {
    val serverUri = request.getRootUrl.toUri
    val scheme = serverUri.getScheme
    val host = serverUri.getAuthority
    Map("{host}" -> host, "{scheme}" -> scheme)
  }

}

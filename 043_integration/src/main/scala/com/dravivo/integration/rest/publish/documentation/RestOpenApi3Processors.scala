/*
 * Serves each published REST service's OpenAPI 3 schema at the service path plus openapi.json; the
 * inherited trait builds the path patterns and the host and scheme values.
 */
package com.dravivo.integration.rest.publish.documentation

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.logging.ILogNode

object RestOpenApi3Processors {

  def apply(integration: InternalIntegration, logger: => ILogNode): Option[RestOpenApi3Processors] =
    // Gives None when the model has no REST services; otherwise the processor is built.
    Option.when(integration.model.restServices.nonEmpty)(new RestOpenApi3Processors(integration, logger))

}

class RestOpenApi3Processors private[documentation] (val integration: InternalIntegration, val logger: ILogNode)
  extends RestOpenApiProcessors {

  override protected def fileName: String = "openapi.json"

  override def schema(service: ModelPublishedRestService): String = service.openApi3Schema

}

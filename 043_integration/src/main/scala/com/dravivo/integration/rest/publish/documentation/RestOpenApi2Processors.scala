/*
 * Serves each published REST service's OpenAPI 2 schema at the service path plus swagger.json; the
 * inherited trait builds the path patterns and the host and scheme values.
 */
package com.dravivo.integration.rest.publish.documentation

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.logging.ILogNode

object RestOpenApi2Processors {

  def apply(integration: InternalIntegration, logger: => ILogNode): Option[RestOpenApi2Processors] =
    // Gives None when the model has no REST services; otherwise the processor is built.
    Option.when(integration.model.restServices.nonEmpty)(new RestOpenApi2Processors(integration, logger))

}

class RestOpenApi2Processors private[documentation] (val integration: InternalIntegration, val logger: ILogNode)
  extends RestOpenApiProcessors {

  override protected def fileName: String = "swagger.json"

  override def schema(service: ModelPublishedRestService): String = service.openApi2Schema

}

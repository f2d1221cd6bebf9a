/*
 * Supplies processors for a static "openapi.json" REST documentation file, created only when the
 * integration model publishes REST services. It fills in the core, the doc handler name, the file
 * name and a service-path check for SwaggerUIProcessors.
 */
package com.dravivo.integration.rest.publish.documentation

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedRestService
import com.dravivo.integration.rest.publish.SwaggerUIProcessors
import com.dravivo.logging.ILogNode

object StaticRestDocFileProcessors {

  def apply(integration: InternalIntegration, logger: => ILogNode): Option[StaticRestDocFileProcessors] =
    // Yields None when no REST services are published.
    Option.when(integration.model.restServices.nonEmpty)(new StaticRestDocFileProcessors(integration, logger))

}

class StaticRestDocFileProcessors private[documentation] (integration: InternalIntegration, val logger: ILogNode)
    extends SwaggerUIProcessors {

  override protected def core: InternalCore = integration.core

  override protected def docHandler: String = IntegrationConstants.RestDocHandler

  override protected def filename: String = "openapi.json"

  override protected def serviceExists(servicePath: String): Boolean =
    // True if any published service matches the requested path.
    integration.model.restServices.exists(serviceHasPath(_, servicePath))

  private def serviceHasPath(service: ModelPublishedRestService, path: String): Boolean =
    // A trailing slash is compared after appending one to the request, so service "orders/"
    // matches "orders", while service "orders" matches only "orders", never "orders/".
    if (service.path.endsWith("/")) {
      service.path == path + "/"
    } else {
      service.path == path
    }

}

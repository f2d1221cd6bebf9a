/*
 * Adapts the shared Swagger UI processing to published OData services by supplying the core, the
 * OData doc handler name, a fixed "openapi.json" filename and a check for whether a service path
 * exists.
 */
package com.dravivo.integration.odata.publish

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataVersion.ODATA4
import com.dravivo.integration.rest.publish.SwaggerUIProcessors
import com.dravivo.logging.ILogNode

class ODataSwaggerUIProcessors(integration: InternalIntegration,
                               override val logger: ILogNode)
                               extends SwaggerUIProcessors {

    override protected def core: InternalCore = integration.core

    override protected def docHandler: String = IntegrationConstants.ODataDocHandler

    /**
     * A path counts only when a service is registered under it and that service is OData 4, so
     * unknown paths and services of other versions both give false.
     */
    override protected def serviceExists(servicePath: String): Boolean =
        integration.model.oDataServicesByPath get servicePath exists {
            service => service.oDataVersion == ODATA4
        }

    override protected def filename: String = "openapi.json"
}

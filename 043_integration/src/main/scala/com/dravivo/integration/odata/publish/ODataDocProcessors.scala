package com.dravivo.integration.odata.publish

import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.rest.publish.DocProcessors
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogNode

class ODataDocProcessors(integration: InternalIntegration, val logger: ILogNode) extends DocProcessors {

  override val processors = requiredResources ++ Vector(
    "^$".r -> serveIndexContent
  )

  private def serveIndexContent: Processor = {
    val resources = integration.model.oDataServicesByPath
    val body =
      if (resources.isEmpty)
        <p>Currently, there are no published OData services available.</p>
      else {
        <ul>{for ((path, odataService) <- resources) yield {
          val pathAndVersion = odataService.version.toOption.fold(path)(x => s"$path ($x)")
              <li>
                <a href={"../" + IntegrationConstants.ODataHandler + path}>{pathAndVersion}</a>
                <ul style="display: inline">
                  <li style="display: inline">- <a href={"../" + IntegrationConstants.ODataHandler + path + "/$metadata"}>$metadata</a></li>{if (odataService.oDataVersion == ModelPublishedODataVersion.ODATA4) {
                  <li style="display: inline">- <a href={path}>Swagger UI</a></li>
                }}
                </ul>
              </li>
        }}</ul>
      }

    serveApiDoc("Published OData Services", body.mkString)
  }
}

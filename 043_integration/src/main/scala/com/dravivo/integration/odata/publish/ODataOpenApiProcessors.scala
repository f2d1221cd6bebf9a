package com.dravivo.integration.odata.publish

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.{ModelPublishedODataService, ModelPublishedODataVersion}
import com.dravivo.integration.rest.publish.OpenApiProcessors
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest

import scala.util.matching.Regex

class ODataOpenApiProcessors(integration: InternalIntegration,
                             val logger: ILogNode) extends OpenApiProcessors[ModelPublishedODataService] {

  override def servicesByPath: Vector[(Regex, ModelPublishedODataService)] =
    integration.model.oDataServicesByPath
      .filter(_._2.oDataVersion == ModelPublishedODataVersion.ODATA4)
      .map {
        case (path, service) =>
          val pathWithoutSlash = path.stripSuffix("/")
          (s"""^$pathWithoutSlash/openapi.json$$""".r, service)
      }
      .toVector

  override def schema(service: ModelPublishedODataService): String =
    service.contract.openApi

  override def parameters(request: IMxRuntimeRequest): Map[String, String] =
    Map("{applicationRootUrl}" -> request.getRootUrl.stripSuffix("/"))

}

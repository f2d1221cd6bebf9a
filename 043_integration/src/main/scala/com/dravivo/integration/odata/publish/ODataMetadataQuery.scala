/*
 * Serves a published OData service's metadata document. It sets status 200 and, for OData 4
 * services, adds an OData-Version header derived from the request. It then writes the metadata
 * representation's content type and body through the logging-aware response writer. The companion
 * object builds that representation from the service and the integration.
 */
package com.dravivo.integration.odata.publish

import com.dravivo.basis.action.Context
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.OData4Version
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.http.MxRuntimeResponseUtil._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.odata.publish.query.NoContentRestQueryHandler
import com.dravivo.integration.odata.publish.representation.MetadataRepresentation
import com.dravivo.m2ee.api.IMxRuntimeResponse

class ODataMetadataQuery(
  service: PublishedODataService,
  logContext: LogContext,
  metadataRepresentation: MetadataRepresentation
) extends NoContentRestQueryHandler {
  override def handleWithoutRequestContent(context: Context, request: HttpRequest, response: IMxRuntimeResponse): Unit = {
    response.setStatus(200)

    // Only OData 4 services get an OData-Version header; other versions fall through with no extra
    // header.
    service.model.oDataVersion match {
      case ModelPublishedODataVersion.ODATA4 =>
        // The reply's version is built from the first OData-Version value the client sent.
        val oData4Version = OData4Version(request.headers.getFirst(HttpHeaders.`OData-Version`))
        response.addHeader(HttpHeaders.`OData-Version`, oData4Version.representation)
      case _ =>
    }

    response.write(logContext) { writer =>
      // The content type is set inside the write callback, after the status and headers are
      // already in place.
      response.setContentType(metadataRepresentation.contentType)
      metadataRepresentation.write(writer, context)
    }
  }
}

object ODataMetadataQuery {
  def apply(
    service: PublishedODataService,
    integration: InternalIntegration,
    logContext: LogContext
  ): ODataMetadataQuery = {
    new ODataMetadataQuery(service, logContext, MetadataRepresentation(service, integration))
  }
}

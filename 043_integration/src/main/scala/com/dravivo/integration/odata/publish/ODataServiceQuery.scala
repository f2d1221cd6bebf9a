/*
 * Answers a request for a published OData service's root document with a 200 response carrying the
 * service feed. The status, and for OData 4 services the OData-Version header, are set before the
 * body is written. Inside the writer callback, the request's root URL and its Accept header, read
 * for the service's OData version, choose the feed representation. That representation's content
 * type is set on the response before it writes the feed.
 */
package com.dravivo.integration.odata.publish

import com.dravivo.basis.action.Context
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.OData4Version
import com.dravivo.integration.http.MxRuntimeResponseUtil._
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.odata.publish.query.NoContentRestQueryHandler
import com.dravivo.integration.odata.publish.representation.ServiceFeedRepresentation
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension._
import com.dravivo.m2ee.api.IMxRuntimeResponse
import javax.servlet.http.HttpServletResponse.SC_OK
import org.apache.commons.lang3.StringUtils

class ODataServiceQuery(service: PublishedODataService,
                        integration: InternalIntegration,
                        oDataVersion: OData4Version,
                        logContext: LogContext) extends NoContentRestQueryHandler {

  override def handleWithoutRequestContent(context: Context, httpRequest: HttpRequest, response: IMxRuntimeResponse): Unit = {
    response.setStatus(SC_OK)
    // The header value comes from the supplied oDataVersion, but it is added only when the service
    // model itself is OData 4.
    if (service.model.oDataVersion == ModelPublishedODataVersion.ODATA4) {
      response.addHeader(HttpHeaders.`OData-Version`, oDataVersion.representation)
    }

    response.write(logContext) { writer =>
      // A trailing slash is removed if present and a root without one is left unchanged.
      val rootUrlFromRequest: String = StringUtils.removeEnd(httpRequest.rootUrl(integration.core), "/")
      val accept = httpRequest.headers.accept(service.model.oDataVersion)
      val serviceFeedRepresentation = ServiceFeedRepresentation(service, rootUrlFromRequest, integration, oDataVersion, Some(accept))
      // The content type depends on the negotiated representation, so it is set here, just before
      // the feed is written.
      response.setContentType(serviceFeedRepresentation.contentType)
      serviceFeedRepresentation.write(writer, context)
    }
  }

}

/*
 * Picks how the OData service document is rendered from the request's Accept header: Atom XML by
 * default, JSON only for OData 4 models. The trait carries placeholder text shared by
 * representations.
 */
package com.dravivo.integration.odata.publish.representation

import akka.http.scaladsl.model.headers.Accept
import akka.http.scaladsl.model.{MediaTypes, MediaRange}
import com.dravivo.integration.data.odata.OData4Version
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedODataVersion

trait ServiceFeedRepresentation{
  protected val templateToReplace: String = "{applicationRootUrl}"
}

object ServiceFeedRepresentation {
  def apply(service: PublishedODataService,
            rootUrl: String,
            integration: InternalIntegration,
            oDataVersion: OData4Version,
            accept: Option[Accept]): DataModelRepresentation = {

    val matched = accept.flatMap(_.mediaRanges.collectFirst({
      case x: MediaRange if x.matches(MediaTypes.`application/xml`) || x.matches(MediaTypes.`application/atom+xml`) =>
        new AtomXmlServiceFeedRepresentation(service, rootUrl, integration)

      // JSON is chosen only when the model is OData 4. For example, Accept: application/json on a
      // service with another version matches neither case.
      case x: MediaRange if (x.matches(MediaTypes.`application/json`) ||
          x.matches(MediaTypes.`application/json`.withParams(Map("metadata" -> "minimal"))) ||
          x.matches(MediaTypes.`application/json`.withParams(Map("odata.metadata" -> "minimal")))) &&
          service.model.oDataVersion == ModelPublishedODataVersion.ODATA4 =>
        new JsonServiceFeedRepresentation(service, rootUrl, integration, oDataVersion)
    }))

    // No Accept header, or no matching range, gives Atom XML.
    matched.getOrElse(new AtomXmlServiceFeedRepresentation(service, rootUrl, integration))
  }
}

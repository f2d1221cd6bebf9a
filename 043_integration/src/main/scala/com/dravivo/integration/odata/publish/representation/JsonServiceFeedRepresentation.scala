/*
 * Serves the OData 4 JSON service document. createDoc takes the stored service feed JSON, swaps
 * the URL template for rootUrl and parses it, then drops each entity-set entry the caller may not
 * see metadata for. It also renames the context annotation through controlInformationFieldName.
 * write pretty-prints that result to the writer.
 */
package com.dravivo.integration.odata.publish.representation

import java.io.Writer

import akka.http.scaladsl.model.{ContentType, ContentTypes}
import com.dravivo.integration.data.odata.{OData4Version, OData4Versioned}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.systemwideinterfaces.core.IContext
import spray.json._

class JsonServiceFeedRepresentation(service: PublishedODataService, rootUrl: String, integration: InternalIntegration,
                                    val oDataVersion: OData4Version)
  extends DataModelRepresentation(service, integration)
    with ServiceFeedRepresentation
    with OData4Versioned {

  override def write(writer: Writer, context: IContext): Unit = {
    val doc = createDoc(context)
    writer.write(doc.prettyPrint)
  }

  override def contentType: ContentType = {
    ContentTypes.`application/json`
  }

  def createDoc(context: IContext): JsValue = {
    val serviceFeedWithUrlTemplate = service.model.contract.serviceFeed.json
    // Every occurrence of templateToReplace becomes rootUrl before parsing, so URLs in the stored
    // feed point at this service.
    val serviceFeed = serviceFeedWithUrlTemplate.replace(templateToReplace, rootUrl)
    val json = serviceFeed.parseJson

    val root: JsObject = json.asJsObject
    // `.head` throws NoSuchElementException when the feed lacks "@context"; the same holds for
    // "value" below and for each entry's "name".
    val contextUrl: JsValue = root.getFields(s"@${ServiceDocument.Context}").head
    val entities = root.getFields(ServiceDocument.Value).head.asInstanceOf[JsArray]

    // Each entry's "name" is resolved as an entity set name, and only entries whose entity grants
    // metadata access in this context are kept.
    val filteredEntities = entities.elements.filter(entity => {
      service.getEntityByEntitySetName(
        entity.asJsObject.getFields(ServiceDocument.Name).head.asInstanceOf[JsString].value).hasMetaDataAccess(context)
    })

    // The context URL goes under the key from controlInformationFieldName, every other root field
    // except "@context" is copied, and the trailing `+` overwrites "value" with the filtered
    // array.
    JsObject(
      Map(controlInformationFieldName(ServiceDocument.Context) -> contextUrl) ++
        (root.fields - s"@${ServiceDocument.Context}") + (ServiceDocument.Value -> JsArray(filteredEntities)))
  }
}

object ServiceDocument {
  val Context = "context"
  val Value = "value"
  val Name = "name"
}

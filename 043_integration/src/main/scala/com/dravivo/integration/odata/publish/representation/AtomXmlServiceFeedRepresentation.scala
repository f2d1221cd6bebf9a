/*
 * Produces the service feed document for a context: parses the stored service feed XML, rewrites
 * its xml:base by replacing templateToReplace with rootUrl, then runs the workspace's collection
 * nodes through the inherited entity access filter.
 */
package com.dravivo.integration.odata.publish.representation

import org.w3c.dom.Document

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.xml.DocumentBuilder
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

class AtomXmlServiceFeedRepresentation(
    service: PublishedODataService,
    rootUrl: String,
    integration: InternalIntegration
) extends AtomXmlDataModelRepresentation(service, integration)
    with ServiceFeedRepresentation {

  override def createDoc(context: IContext): Document = {
    val serviceFeed = service.model.contract.serviceFeed.xml
    filter(DocumentBuilder.parse(serviceFeed.toInputStream), context)
  }

  private def filter(doc: Document, context: IContext): Document = {
    val serviceElement = doc.getDocumentElement
    val base = Option(serviceElement.getAttribute("xml:base"))

    if (base.isEmpty) {
      throw new DravivoRuntimeException("Unable to find xml:base attribute in original service feed.")
    }

    // Every occurrence of templateToReplace in the stored base is replaced, so the rest of the URL
    // is kept.
    val realUrl = base collect {
      case url => url.replace(templateToReplace, rootUrl)
    }

    realUrl foreach (serviceElement.setAttribute("xml:base", _))

    val workspace = AtomXmlDataModelRepresentation.getFirstChildElement(serviceElement, "workspace")
    val collectionNodes = workspace.getElementsByTagName("collection")

    // Each collection's href holds the entity set name, which is resolved through the service to
    // the entity whose metadata access decides the node.
    filterEntities(
      collectionNodes,
      "href",
      entitySetName => service.getEntityByEntitySetName(entitySetName),
      context
    )

    doc
  }

}

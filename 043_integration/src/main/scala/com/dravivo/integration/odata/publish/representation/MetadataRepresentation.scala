/*
 * Builds the OData $metadata XML for a published service, trimmed to what the caller may see. The
 * companion factory picks the V3 or V4 subclass from the model's OData version. createDoc parses
 * the stored metadata contract and hands it to the subclass's filter. Shared helpers find the
 * first Schema and remove EntityType nodes the caller cannot access. They then remove Property and
 * NavigationProperty children without read access. A member name with no matching data member
 * raises DravivoRuntimeException instead of being kept or dropped.
 */
package com.dravivo.integration.odata.publish.representation

import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.ModelPublishedODataVersion
import com.dravivo.integration.odata.publish.representation.AtomXmlDataModelRepresentation._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.xml.DocumentBuilder
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

import org.w3c.dom.{Document, Element, Node, NodeList}

import scala.util.Using

object MetadataRepresentation {

  def apply(service: PublishedODataService,
            integration: com.dravivo.integration.internal.InternalIntegration): MetadataRepresentation = {
    // Only ODATA3 and ODATA4 are matched; any other version value raises a MatchError.
    service.model.oDataVersion match {
      case ModelPublishedODataVersion.ODATA3 => new MetadataRepresentationV3(service, integration)
      case ModelPublishedODataVersion.ODATA4 => new MetadataRepresentationV4(service, integration)
    }
  }
}

abstract class MetadataRepresentation(service: PublishedODataService,
                                      integration: com.dravivo.integration.internal.InternalIntegration)
  extends AtomXmlDataModelRepresentation(service, integration) {

  override def createDoc(context: IContext): Document = {
    // Using.resource closes the metadata stream after parsing and filtering, including when either
    // throws.
    Using.resource(service.model.contract.metadata.toInputStream) {
      inputStream => filter(DocumentBuilder.parse(inputStream), context)
    }
  }

  def filter(document: Document, context: IContext): Document

  /**
    * Gets the first schema element.
    *
    * @param doc The document.
    * @return The schema.
    */
  protected def getSchema(doc: Document): Element = {
    val edmx = doc.getDocumentElement
    val dataServices = getFirstChildElement(edmx, "edmx:DataServices")
    getFirstChildElement(dataServices, "Schema")
  }

  protected def filterEntityTypeNodes(context: IContext, schema: Element): Unit = {
    val entityTypeNodes = schema.getElementsByTagName("EntityType")
    // getElementsByTagName returns a live NodeList, so entity types removed by filterEntities no
    // longer appear in the loop below.
    filterEntities(entityTypeNodes, "Name", exposedName => service.getEntityByExposedName(exposedName), context)
    // filter properties and navigation properties of entity types
    for (i <- 0 until entityTypeNodes.getLength) {
      val entityTypeNode: Node = entityTypeNodes.item(i)
      val entityType = toElement(entityTypeNode)
      val propertyNodes = entityType.getElementsByTagName("Property")
      val exposedName = getAttributeContent(entityType, "Name")
      val entity = service.getEntityByExposedName(exposedName)
      val navigationPropertyNodes = entityType.getElementsByTagName("NavigationProperty")
      filterMembers(entityType, propertyNodes, entity, context)
      filterMembers(entityType, navigationPropertyNodes, entity, context)
    }
  }

  /**
   * Simply applies func to element; it only scopes a block of filtering steps to that element.
   */
  protected def inside[T <: Element](element: Element)(func: Element => Unit): Unit = func(element)

  private def filterMembers(parent: Node,
                            nodeList: NodeList,
                            entity: DataEntity, context: IContext): Unit = {
    // Nodes are collected first and removed afterwards, because removing from a live NodeList
    // while indexing it would shift later items and skip some.
    val toBeRemoved = for (
      i <- 0 until nodeList.getLength;
      node = nodeList.item(i);
      if !hasMetaDataAccess(node, entity, context)
    ) yield node
    toBeRemoved.foreach(parent.removeChild)
  }

  /**
   * Associations are checked against the entity's metaObject, while plain data members need read
   * access in the context.
   */
  private def hasMetaDataAccess(propertyNode: Node, entity: DataEntity, context: IContext): Boolean = {
    val exposedName = getAttributeContent(propertyNode, "Name")
    val matchMember = entity.members.find(_.exposedName == exposedName)

    matchMember match {
      case Some(association: DataAssociation) => {
        hasMetadataAccessOfAssociationIn(entity.metaObject, association, context)
      }
      case Some(member: DataMember) => {
        member.hasReadAccess(context)
      }
      case _ =>
        throw noMatchingMember(exposedName, entity.internalName)
    }
  }

  /**
   * The message names both the exposed name and the entity's internal name, to locate the mismatch
   * between metadata and model.
   */
  private def noMatchingMember(exposedName: String, entity: String): DravivoRuntimeException = {
    new DravivoRuntimeException(
      s"Did not find matching data member for exposed name '$exposedName' for data entity '$entity' in metadata.")
  }
}

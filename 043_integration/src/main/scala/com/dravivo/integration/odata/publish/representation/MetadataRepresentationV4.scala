/*
 * Strips from an OData 4 metadata DOM the parts the caller's context may not see, editing the
 * document in place and returning it. Within the schema element, entity types and actions are
 * filtered first. Then, inside the EntityContainer, the entity sets are filtered, followed by each
 * set's navigation property bindings and the action imports.
 */
package com.dravivo.integration.odata.publish.representation

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.odata.publish.representation.AtomXmlDataModelRepresentation._
import org.w3c.dom._
import com.dravivo.systemwideinterfaces.core.IContext

class MetadataRepresentationV4(service: PublishedODataService, integration: InternalIntegration) extends MetadataRepresentation(service, integration) {

  override def filter(doc: Document, context: IContext): Document = {
    // Order matters here: entitySets is a live NodeList, so filterAssociations sees the container
    // as filterEntities left it.
    inside(getSchema(doc)) { schema =>
      filterEntityTypeNodes(context, schema)
      filterActionNodes(context, schema)
      inside(getFirstChildElement(schema, "EntityContainer")) { entityContainer =>
          val entitySets = entityContainer.getElementsByTagName("EntitySet")
          filterEntities(entitySets, "Name", service.getEntityByEntitySetName, context)
          filterAssociations(entitySets, context)
          filterActionImportNodes(context, entityContainer)
        }
    }
    // The same document object is returned after mutation, not a copy.
    doc
  }

  private def filterAssociations(entitySets: NodeList, context: IContext) : Unit = {
    // Copies the node handles into an indexed sequence, so the outer loop has a fixed list to
    // walk.
    val entityTypes = for (i <- (0 until entitySets.getLength)) yield entitySets.item(i)
    for (entitySet <- entityTypes) {
      val exposedName = getAttributeContent(entitySet, "Name")
      val entity = service.getEntityByEntitySetName(exposedName)
      val navigationProperties = toElement(entitySet).getElementsByTagName("NavigationPropertyBinding")
      // Bindings are gathered first and removed afterwards, because removing nodes from the live
      // NodeList during this index loop would shift the remaining indices. A binding whose Path
      // names no association on the entity is kept.
      val navigationPropertiesToBeRemoved = for
        { i <- 0 until navigationProperties.getLength
          navigationProperty = navigationProperties.item(i)
          navigationPropertyPath = getAttributeContent(navigationProperty, "Path")
          association = entity.getAssociationByExposedName(navigationPropertyPath)
          if association.isDefined && !hasMetadataAccessOfAssociationIn(entity.metaObject, association.get, context)
        } yield navigationProperty
      for (n <- navigationPropertiesToBeRemoved) {
        entitySet.removeChild(n)
      }
    }
  }

  /**
   * Only the tag name is fixed here, and the context and parent are supplied later. Matching is on
   * the exact tag name, so Action does not pick up ActionImport elements.
   */
  protected def filterActionNodes: (IContext, Element) => Unit = filterChildNodesByMicroflowAccess("Action")

  protected def filterActionImportNodes: (IContext, Element) => Unit = filterChildNodesByMicroflowAccess("ActionImport")

  protected def filterChildNodesByMicroflowAccess(tagName: String)(context: IContext, parent: Element): Unit = {
    val actionNodes = parent.getElementsByTagName(tagName)
    filterByMicroflowAccess(actionNodes, context)
  }

}

package com.dravivo.integration.odata.publish.representation

import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.representation.AtomXmlDataModelRepresentation._
import com.dravivo.systemwideinterfaces.core.IContext

import org.w3c.dom.{Document, Element, Node, NodeList}

class MetadataRepresentationV3(service: PublishedODataService,
                               integration: com.dravivo.integration.internal.InternalIntegration)
  extends MetadataRepresentation(service, integration) {

  /**
    * Filters out unauthorized entities and all properties or navigation properties this user is not
    * allowed to read.
    */
  override def filter(doc: Document, context: IContext): Document = {

    inside(getSchema(doc)) {
      schema =>
        // filter entity types, properties and navigation properties
        filterEntityTypeNodes(context, schema)
        // filter associations
        val associationNodes = schema.getElementsByTagName("Association")
        // Associations are looked up by exposed name through the service, not by the entity types
        // still present in the document.
        filterAssociations(schema, associationNodes, context)
        // filter entity and association sets
        inside(getFirstChildElement(schema, "EntityContainer")) {
          entityContainer =>
            val entitySets = entityContainer.getElementsByTagName("EntitySet")
            // Entity sets are matched by entity set name, while entity types are matched by
            // exposed name.
            filterEntities(entitySets, "Name", entitySetName => service.getEntityByEntitySetName(entitySetName), context)
            val associationSets = entityContainer.getElementsByTagName("AssociationSet")
            // AssociationSet names go through the same exposed-association lookup, so each set
            // must carry its association's exposed name.
            filterAssociations(entityContainer, associationSets, context)
        }
    }

    doc
  }

  private def filterAssociations(parent: Element, associationNodes: NodeList, context: IContext): Unit = {
    // we use mapping from exposed association name to domain association here
    val associationTypes = for (i <- 0 until associationNodes.getLength) yield associationNodes.item(i)
    val toBeRemoved = associationTypes filter { associationNode: Node =>
      val exposedName = getAttributeContent(associationNode, "Name")
      val association = service.getAssociationByExposedAssociationName(exposedName)
      // Both sides of the result are reduced to the meta object that the access check is made
      // against.
      val entity = association.associatedEntity(service).fold(identity, _.metaObject)
      !hasMetadataAccessOfAssociationIn(entity, association, context)
    }
    toBeRemoved.foreach(parent.removeChild)
  }
}

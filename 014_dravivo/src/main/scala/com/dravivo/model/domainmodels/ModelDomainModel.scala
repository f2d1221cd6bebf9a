/*
 * Holds a module document's domain model: its entities, associations and cross-associations as
 * indexed sequences, plus its id and lazy container, built from stored model data.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.{ModelData, ModelProperty, LazyContainer}
import java.util.UUID
import com.dravivo.model.projects.ModelModuleDocument

object ModelDomainModel {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDomainModel = ModelDomainModel(id, data[IndexedSeq[ModelEntity]]("Entities"), data[IndexedSeq[ModelAssociation]]("Associations"), data[IndexedSeq[ModelCrossAssociation]]("CrossAssociations"), container)
}

/**
 * As a case class, equality covers all five fields, including the container.
 */
case class ModelDomainModel(val id: UUID, @ModelProperty(name = "Entities", elementType = classOf[ModelEntity]) val entities: IndexedSeq[ModelEntity], @ModelProperty(name = "Associations", elementType = classOf[ModelAssociation]) val associations: IndexedSeq[ModelAssociation], @ModelProperty(name = "CrossAssociations", elementType = classOf[ModelCrossAssociation]) val crossAssociations: IndexedSeq[ModelCrossAssociation], val container: LazyContainer) extends ModelModuleDocument

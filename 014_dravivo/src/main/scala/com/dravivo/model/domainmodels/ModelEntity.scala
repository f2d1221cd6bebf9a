/*
 * Defines a domain-model entity whose annotated fields name the stored properties they hold. The
 * companion apply fills each field by looking up that same name in a ModelData, so the annotation
 * names and the lookup keys must stay in step. getModule climbs the container chain to the
 * enclosing module.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelEntity(
  val id: UUID,
  @ModelProperty(name = "GUID")
  dataStorageGuid: UUID,
  @ModelProperty(name = "MaybeGeneralization")
  generalization: ModelGeneralizationBase,
  @ModelProperty(name = "Attributes", elementType = classOf[ModelAttribute])
  attributes: IndexedSeq[ModelAttribute],
  @ModelProperty(name = "ValidationRules", elementType = classOf[ModelValidationRule])
  validationRules: IndexedSeq[ModelValidationRule],
  @ModelProperty(name = "Events", elementType = classOf[ModelEventHandler])
  eventHandlers: IndexedSeq[ModelEventHandler],
  @ModelProperty(name = "Indexes", elementType = classOf[ModelIndex])
  indexes: IndexedSeq[ModelIndex],
  @ModelProperty(name = "AccessRules", elementType = classOf[ModelAccessRule])
  accessRules: IndexedSeq[ModelAccessRule],
  @ModelProperty(name = "Image")
  image: Option[String],
  @ModelProperty(name = "QualifiedName")
  qualifiedName: String,
  @ModelProperty(name = "UnqualifiedName")
  unqualifiedName: String,
  @ModelProperty(name = "Source")
  source: Option[ModelEntitySource],
  container: LazyContainer)
  extends ModelElement {
  /**
   * Starts from this entity's container, not the entity itself, and follows getContainer upward,
   * returning the first ModelModule it meets.
   */
  def getModule(): com.dravivo.model.projects.ModelModule = Iterator.iterate(getContainer)(_.getContainer).collectFirst { case m: com.dravivo.model.projects.ModelModule => m }.orNull
}

object ModelEntity {
  /**
   * The keys here must match the ModelProperty names above; for example, the field generalization
   * reads "MaybeGeneralization". The id and container come from the caller, not from data.
   */
  def apply(
    id: UUID,
    container: LazyContainer,
    data: ModelData
  ): ModelEntity = ModelEntity(
    id,
    data("GUID"),
    data("MaybeGeneralization"),
    data("Attributes"),
    data("ValidationRules"),
    data("Events"),
    data("Indexes"),
    data("AccessRules"),
    data("Image"),
    data("QualifiedName"),
    data("UnqualifiedName"),
    data("Source"),
    container
  )
}

/*
 * Holds an ordered, indexed list of microflow objects, with an identifier and a lazy container
 * reference, built from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelMicroflowObjectCollection(
  val id: UUID,
  // MicroflowObjects
  @ModelProperty(name = "Objects", elementType = classOf[ModelMicroflowObject]) val objects: IndexedSeq[ModelMicroflowObject],

  val container: LazyContainer
) extends ModelElement

object ModelMicroflowObjectCollection {

  /**
   * Reads the "Objects" entry, the same key the annotation on objects names, and passes id and
   * container through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflowObjectCollection =
    new ModelMicroflowObjectCollection(
      id,
      data("Objects"),
      container
    )
}

/*
 * Holds a looped microflow activity as an immutable record, which the companion apply builds from
 * stored ModelData.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._

import java.util.UUID

case class ModelLoopedActivity(
    id: UUID,
    @ModelProperty(name = "ObjectCollection") objectCollection: ModelMicroflowObjectCollection,
    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
    @ModelProperty(name = "LoopSource") loopSource: ModelLoopSource,
    container: LazyContainer
) extends ModelActivity

object ModelLoopedActivity {
  /**
   * Each property is read under the same key its ModelProperty annotation names, so an annotation
   * name and its lookup key must change together.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelLoopedActivity =
    ModelLoopedActivity(
      id,
      data[ModelMicroflowObjectCollection]("ObjectCollection"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      data[ModelLoopSource]("LoopSource"),
      container
    )
}

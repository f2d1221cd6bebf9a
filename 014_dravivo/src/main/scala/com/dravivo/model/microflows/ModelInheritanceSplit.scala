/*
 * Represents a microflow inheritance-split object, holding the split variable name and caption
 * with its lazily resolved container.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelInheritanceSplit(id: UUID,
                            @ModelProperty(name = "SplitVariableName") splitVariableName: String,
                            @ModelProperty(name = "Caption") caption: String,
                            container: LazyContainer) extends ModelMicroflowObject

object ModelInheritanceSplit {
  /**
   * Reads both strings from ModelData using the same keys the ModelProperty annotations declare.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelInheritanceSplit(
      id,
      data[String]("SplitVariableName"),
      data[String]("Caption"),
      container)
}

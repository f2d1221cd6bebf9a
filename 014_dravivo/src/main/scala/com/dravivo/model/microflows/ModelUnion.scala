/*
 * Represents a binary list operation that names a list variable and a second list or object
 * variable, both read from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage._

object ModelUnion {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelUnion = {
    // Argument order follows the constructor, so the second name is passed before the list name.
    new ModelUnion(id, data("SecondListOrObjectName"), data("ListName"), container)
  }
}

case class ModelUnion(id: UUID,
                      @ModelProperty(name = "SecondListOrObjectName")
                      secondListOrObjectVariableName: String,
                      @ModelProperty(name = "ListName")
                      listVariableName: String,
                      container: LazyContainer) extends ModelBinaryListOperation

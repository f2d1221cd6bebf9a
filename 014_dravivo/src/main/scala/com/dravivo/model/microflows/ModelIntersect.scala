/*
 * Models an intersect operation between a list variable and a second list or object variable.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelIntersect(id: UUID,
                          @ModelProperty(name = "SecondListOrObjectName") secondListOrObjectVariableName: String,
                          @ModelProperty(name = "ListName") listVariableName: String,
                          container: LazyContainer) extends ModelBinaryListOperation

object ModelIntersect {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    // The second-operand key is read first, matching the case class parameter order.
    new ModelIntersect(id, data[String]("SecondListOrObjectName"), data[String]("ListName"), container)
}

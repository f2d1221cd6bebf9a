/*
 * Represents a binary list operation over two named variables, a list and a second list or object,
 * loaded from model data.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{ModelProperty, ModelData, LazyContainer}
import java.util.UUID

case class ModelSubtract(id: UUID,
                           @ModelProperty(name = "SecondListOrObjectName") secondListOrObjectVariableName: String,
                           @ModelProperty(name = "ListName") listVariableName: String,
                           container: LazyContainer)
  extends ModelBinaryListOperation

object ModelSubtract 
{
  /**
   * Stored keys follow the ModelProperty names, not the Scala field names.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSubtract = new ModelSubtract(id,
		  data[String]("SecondListOrObjectName"),
		  data[String]("ListName"),
		  container)
}

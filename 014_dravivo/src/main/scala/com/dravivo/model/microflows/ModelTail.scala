/*
 * Represents a list operation on one list variable, whose name comes from the ListName key when
 * the companion factory builds it from model data.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{ModelProperty, ModelData, LazyContainer}
import java.util.UUID

case class ModelTail(id: UUID,
                     @ModelProperty(name = "ListName") listVariableName: String,
                     container: LazyContainer)
  extends ModelListOperation

object ModelTail 
{
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTail = new ModelTail(id,
		  data[String]("ListName"),
		  container)
}

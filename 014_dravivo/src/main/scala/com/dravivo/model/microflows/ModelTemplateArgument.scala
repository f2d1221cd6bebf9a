/*
 * Represents one template argument as an expression string, which the companion factory fills from
 * the Expression key of stored model data.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{ModelProperty, ModelData, ModelElement, LazyContainer}
import java.util.UUID

case class ModelTemplateArgument(id: UUID,
                                 @ModelProperty(name = "Expression") expression: String,
                                 container: LazyContainer)
  extends ModelElement

object ModelTemplateArgument 
{
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTemplateArgument = new ModelTemplateArgument(id,
		  data[String]("Expression"),
		  container)
}

/*
 * Represents a code-action parameter value that carries one typed template, read from stored model
 * data through the companion factory.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{ModelProperty, ModelData, LazyContainer}
import java.util.UUID

case class ModelStringTemplateParameterValue(id: UUID,
                                             @ModelProperty(name = "TypedTemplate") typedTemplate: ModelTypedTemplate,
                                             container: LazyContainer)
  extends ModelCodeActionParameterValue

object ModelStringTemplateParameterValue 
{
  /**
   * Reads the TypedTemplate key, the same name the field's ModelProperty annotation declares.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelStringTemplateParameterValue = new ModelStringTemplateParameterValue(id,
		  data[ModelTypedTemplate]("TypedTemplate"),
		  container)
}

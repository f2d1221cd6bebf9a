/*
 * String template model element that holds its text and parameter arguments and is built from
 * stored model data.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

case class ModelStringTemplate(id: UUID,
                                  @ModelProperty(name = "Text") text: String,
                                  @ModelProperty(name = "Parameters", elementType = classOf[ModelTemplateArgument]) arguments: IndexedSeq[ModelTemplateArgument],
                                  container: LazyContainer) extends ModelTemplate
object ModelStringTemplate {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelStringTemplate = {
    // Reads the "Text" and "Parameters" entries, the same names the ModelProperty annotations give
    // to text and arguments.
    ModelStringTemplate(id, data("Text"), data("Parameters"), container)
  }
}

/*
 * Represents a text template element read from stored model data, whose text and parameter list
 * are fields tied to stored property names.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage._

object ModelTextTemplate {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTextTemplate = {
    // The keys read here must match the @ModelProperty names on the fields below.
    new ModelTextTemplate(id, data("Text"), data("Parameters"), container)
  }
}

case class ModelTextTemplate(id: UUID,
                             @ModelProperty(name = "Text")
                             text: ModelText,
                             @ModelProperty(name = "Parameters", elementType = classOf[ModelTemplateArgument])
                             arguments: IndexedSeq[ModelTemplateArgument],
                             container: LazyContainer) extends ModelTemplate

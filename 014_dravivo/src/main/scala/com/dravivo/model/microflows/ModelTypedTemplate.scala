/*
 * Represents a template whose text is a plain string and whose arguments are typed elements; the
 * companion's apply fills it from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage._

object ModelTypedTemplate {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTypedTemplate = {
    // Reads the "Arguments" key for the argument list, matching its @ModelProperty name.
    new ModelTypedTemplate(id, data("Text"), data("Arguments"), container)
  }
}

case class ModelTypedTemplate(id: UUID,
                              @ModelProperty(name = "Text")
                              text: String,
                              @ModelProperty(name = "Arguments", elementType = classOf[ModelTypedTemplateArgument])
                              arguments: IndexedSeq[ModelTypedTemplateArgument],
                              container: LazyContainer) extends ModelElement

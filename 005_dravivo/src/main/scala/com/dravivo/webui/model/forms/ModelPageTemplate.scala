/*
 * Describes a page template element by its name and qualified name, built from stored ModelData
 * through the companion's apply with keys that mirror its @ModelProperty annotations.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import java.util.UUID

case class ModelPageTemplate(id: UUID,
                             @ModelProperty(name = "Name") name: String,
                             @ModelProperty(name = "QualifiedName") qualifiedName: String,
                             container: LazyContainer) extends ModelTemplateFormBase

object ModelPageTemplate {

  /**
   * Both keys are read as String, and a renamed key must change on the annotation too.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPageTemplate = ModelPageTemplate(id, data[String]("Name"), data[String]("QualifiedName"), container)
}

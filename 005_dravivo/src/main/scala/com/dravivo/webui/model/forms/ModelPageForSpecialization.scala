/*
 * Describes a page specialization as a model element holding an entity name, page settings and a
 * container; the companion apply fills the fields from a ModelData record keyed by property name.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelPageForSpecialization(
  id: UUID,
  @ModelProperty(name = "Entity")
  entity: String,
  @ModelProperty(name = "FormSettings")
  pageSettings: ModelPageSettings,
  container: LazyContainer
) extends ModelElement

object ModelPageForSpecialization {
  /**
   * Each key read here matches its field's ModelProperty name, so pageSettings is read under
   * "FormSettings", not under its field name.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPageForSpecialization =
    ModelPageForSpecialization(
      id = id,
      entity = data[String]("Entity"),
      pageSettings = data[ModelPageSettings]("FormSettings"),
      container = container
    )
}

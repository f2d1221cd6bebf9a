/*
 * Holds a style kept as a single string; apply reads it from the StyleAsString entry, and
 * ModelStaticLabel reads its Style entry as this type.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelStyle {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelStyle(
    id,
    data[String]("StyleAsString"),
    container
  )
}

case class ModelStyle(id: UUID, @ModelProperty(name = "StyleAsString") styleAsString: String,
                      container: LazyContainer) extends ModelElement

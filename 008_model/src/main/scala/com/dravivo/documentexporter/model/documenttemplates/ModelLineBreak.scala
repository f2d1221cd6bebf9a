/*
 * Rebuilds a line-break widget from stored model data, reading only its name and passing id and
 * container through unchanged.
 */
package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelLineBreak {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelLineBreak = {
    // The "Name" key must stay equal to the field's @ModelProperty name.
    new ModelLineBreak(id, data[String]("Name"), container)
  }
}
case class ModelLineBreak(id: UUID,
                           @ModelProperty(name = "Name") override val name: String,
                           container: LazyContainer) extends ModelWidget

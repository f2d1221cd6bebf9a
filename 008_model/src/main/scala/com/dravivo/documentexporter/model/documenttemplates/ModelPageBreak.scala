/*
 * Rebuilds a page-break widget from stored model data; like the line break, only its name is read
 * by key.
 */
package com.dravivo.documentexporter.model.documenttemplates

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelPageBreak {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPageBreak = {
    // The "Name" key read here must match the field's @ModelProperty name.
    new ModelPageBreak(id, data[String]("Name"), container)
  }
}
case class ModelPageBreak(id: UUID,
                           @ModelProperty(name = "Name") override val name: String,
                           container: LazyContainer) extends ModelWidget

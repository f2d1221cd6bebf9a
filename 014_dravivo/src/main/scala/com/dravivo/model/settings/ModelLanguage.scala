/*
 * Describes one language of a model project: its code, description, text direction, completeness
 * check and custom date, time and date-time formats, each read from stored model data.
 */
package com.dravivo.model.settings

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelElement, ModelData, ModelProperty}

object ModelLanguage {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelLanguage(
      id,
      data[String]("Code"),
      data[String]("Description"),
      data[Boolean]("RightToLeft"),
      data[Boolean]("CheckCompleteness"),
      data[String]("CustomDateFormat"),
      data[String]("CustomTimeFormat"),
      data[String]("CustomDateTimeFormat"),
      container
    )
}

case class ModelLanguage(id: UUID,
                         @ModelProperty(name = "Code") code: String,
                         @ModelProperty(name = "Description") description: String,
                         @ModelProperty(name = "RightToLeft") isRightToLeft: Boolean,
                         @ModelProperty(name = "CheckCompleteness") checkCompleteness: Boolean,
                         @ModelProperty(name = "CustomDateFormat") customDateFormat: String,
                         @ModelProperty(name = "CustomTimeFormat") customTimeFormat: String,
                         @ModelProperty(name = "CustomDateTimeFormat") customDateTimeFormat: String,
                         container: LazyContainer) extends ModelElement

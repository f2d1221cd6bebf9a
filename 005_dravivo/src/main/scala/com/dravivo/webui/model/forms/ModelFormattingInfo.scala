/*
 * Carries the number, enum and date formatting settings of a model element and builds them from
 * ModelData. Each key the companion reads matches the name in that field's ModelProperty
 * annotation.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelFormattingInfo(
  id: UUID,
  @ModelProperty(name = "DecimalPrecision") decimalPrecision: Int,
  @ModelProperty(name = "GroupDigits") groupDigits : Boolean,
  @ModelProperty(name = "EnumFormat") enumFormat : ModelEnumFormat,
  @ModelProperty(name = "DateFormat") dateFormat : ModelDateFormat,
  @ModelProperty(name = "CustomDateFormat") customDateFormat : String,
  container: LazyContainer) extends ModelElement {

}

object ModelFormattingInfo {

  /**
   * Reads each setting from data by key with an explicit type, and passes id and container through
   * unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelFormattingInfo (id,
      data[Int]("DecimalPrecision"),
      data[Boolean]("GroupDigits"),
      data[ModelEnumFormat]("EnumFormat"),
      data[ModelDateFormat]("DateFormat"),
      data[String]("CustomDateFormat"),
      container)
  }
}

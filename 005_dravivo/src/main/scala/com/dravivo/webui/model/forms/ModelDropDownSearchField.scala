/*
 * Builds a drop-down search field from stored model data. The companion's apply reads each named
 * property with a typed lookup. The case class records the same property names through
 * ModelProperty annotations. The id and lazy container pass through unchanged.
 */
package com.dravivo.webui.model.forms

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import java.util.UUID

object ModelDropDownSearchField {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDropDownSearchField = ModelDropDownSearchField(
    id = id,
    sortBar = data[ModelGridSortBar]("SortBar"),
    xPathConstraint = data[Option[String]]("XPathConstraint"),
    attributePath = data[String]("AttributePath"),
    operator = data[ModelSearchFieldOperator]("Operator"),
    caption = data[ModelText]("Caption"),
    placeholder = data[ModelText]("Placeholder"),
    customDateFormat = data[String]("CustomDateFormat"),
    `type` = data[ModelSearchFieldType]("Type"),
    defaultValue = data[String]("DefaultValue"),

    container = container
  )
}

/**
 * Each ModelProperty name equals the key that the companion apply reads for the same field.
 */
case class ModelDropDownSearchField(id: UUID,
  @ModelProperty(name = "SortBar") sortBar: ModelGridSortBar,
  @ModelProperty(name = "XPathConstraint") xPathConstraint: Option[String],
  @ModelProperty(name = "AttributePath") attributePath: String,
  @ModelProperty(name = "Operator") operator: ModelSearchFieldOperator,
  @ModelProperty(name = "Caption") caption: ModelText,
  @ModelProperty(name = "Placeholder") placeholder: ModelText,
  @ModelProperty(name = "CustomDateFormat") customDateFormat: String,
  @ModelProperty(name = "Type") `type`: ModelSearchFieldType,
  @ModelProperty(name = "DefaultValue") defaultValue: String,
  container: LazyContainer) extends ModelSingleSearchField

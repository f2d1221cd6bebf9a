/*
 * Models a search field that compares the attribute at a given path against an entered value using
 * an operator, with caption, placeholder, custom date format, type and default value. The
 * companion's apply builds it from stored model data plus the id and container passed in.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelComparisonSearchField(
  id: UUID,
  @ModelProperty(name = "AttributePath") attributePath: String,
  @ModelProperty(name = "Operator") operator: ModelSearchFieldOperator,
  @ModelProperty(name = "Caption") caption: ModelText,
  @ModelProperty(name = "Placeholder") placeholder: ModelText,
  @ModelProperty(name = "CustomDateFormat") customDateFormat: String,
  @ModelProperty(name = "Type") `type`: ModelSearchFieldType,
  @ModelProperty(name = "DefaultValue") defaultValue: String,
  container: LazyContainer)
extends ModelSingleSearchField

object ModelComparisonSearchField {
  /**
   * Each data lookup uses the same key as the ModelProperty annotation on the matching field, so a
   * renamed key must change in both places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelComparisonSearchField = {
    ModelComparisonSearchField(
      id,
      data[String]("AttributePath"),
      data[ModelSearchFieldOperator]("Operator"),
      data[ModelText]("Caption"),
      data[ModelText]("Placeholder"),
      data[String]("CustomDateFormat"),
      data[ModelSearchFieldType]("Type"),
      data[String]("DefaultValue"),
      container)
  }
}

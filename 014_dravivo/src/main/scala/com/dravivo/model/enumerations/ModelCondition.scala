/*
 * Model element holding an attribute value and an editable-visible flag, built from stored model
 * data by its companion.
 */
package com.dravivo.model.enumerations

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelCondition(id: UUID, @ModelProperty(name = "AttributeValue") attributeValue: String, @ModelProperty(name = "EditableVisible") editableVisible: Boolean, container: LazyContainer) extends ModelElement

object ModelCondition {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelCondition(id, data[String]("AttributeValue"), data[Boolean]("EditableVisible"), container)
}

/*
 * One enumeration value with a name, a caption text and an optional image string, built by its
 * companion from stored model data.
 */
package com.dravivo.model.enumerations

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelEnumerationValue(id: UUID, @ModelProperty(name = "Name") name: String, @ModelProperty(name = "Caption") caption: ModelText, @ModelProperty(name = "Image") image: Option[String], container: LazyContainer) extends ModelElement

object ModelEnumerationValue {
  /**
   * Image is read as Option[String], so a value may have no image.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelEnumerationValue(id, data[String]("Name"), data[ModelText]("Caption"), data[Option[String]]("Image"), container)
}

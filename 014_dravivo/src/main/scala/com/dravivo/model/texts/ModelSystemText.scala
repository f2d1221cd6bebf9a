/*
 * Pairs a key with a translatable text element; the companion builds it from the loader's values
 * read under Key and Text.
 */
package com.dravivo.model.texts

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelSystemText(
    id: UUID,
    @ModelProperty(name = "Key") key: String,
    @ModelProperty(name = "Text") text: ModelText,
    container: LazyContainer)
  extends ModelElement

object ModelSystemText {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSystemText = ModelSystemText(id,
    data[String]("Key"),
    data[ModelText]("Text"),
    container)
}

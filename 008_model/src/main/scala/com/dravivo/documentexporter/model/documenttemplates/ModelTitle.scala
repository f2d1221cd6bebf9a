/*
 * Models a title widget made of caption text, a style and a name. It can be built directly or by
 * reading named properties from stored model data.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelTitle(id: UUID,
                      @ModelProperty(name = "Caption") caption: ModelText,
                      @ModelProperty(name = "Style") style: ModelStyle,
                      @ModelProperty(name = "Name") name: String,
                      container: LazyContainer)
    extends ModelWidget
object ModelTitle {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelTitle =
    ModelTitle(id,
               data.apply[ModelText]("Caption"),
               data.apply[ModelStyle]("Style"),
               data.apply[String]("Name"),
               container)
}

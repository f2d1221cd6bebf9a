/*
 * Holds a project's language list and its default language code, read by the factory from the
 * stored DefaultLanguageCode and Languages entries.
 */
package com.dravivo.model.settings

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelLanguageSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelLanguageSettings(
      id,
      data[String]("DefaultLanguageCode"),
      data[IndexedSeq[ModelLanguage]]("Languages"),
      container
    )
}

case class ModelLanguageSettings(id: UUID,
                                 @ModelProperty(name = "DefaultLanguageCode") defaultLanguageCode: String,
                                 @ModelProperty(name = "Languages", elementType = classOf[ModelLanguage]) languages: IndexedSeq[ModelLanguage],
                                 container: LazyContainer) extends ModelProjectSettingsPart

/*
 * Turns stored model data into a page client action by reading two named entries from a ModelData
 * and pairing them with the action's id and its LazyContainer.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelPageClientAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPageClientAction =
    new ModelPageClientAction(id,
      data("FormSettings"),
      data("PagesForSpecializations"), container)
}

/**
 * The pageSettings field is stored under the key "FormSettings", and both the annotation and the
 * factory use that stored name rather than the field name.
 */
case class ModelPageClientAction(id: UUID,
                                 @ModelProperty(name = "FormSettings")
                                 pageSettings: ModelPageSettings,
                                 @ModelProperty(name = "PagesForSpecializations", elementType = classOf[ModelPageForSpecialization])
                                 pagesForSpecializations: IndexedSeq[ModelPageForSpecialization],
                                 container: LazyContainer)
  extends ModelClientAction

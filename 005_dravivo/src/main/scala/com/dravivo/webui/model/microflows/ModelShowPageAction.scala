/*
 * Models a microflow action that opens a page, built from stored model data by the companion's
 * apply. The keys given to ModelData follow the ModelProperty annotation names, not the field
 * names: pageSettings, for example, is read from FormSettings.
 */
package com.dravivo.webui.model.microflows

import java.util.UUID

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.webui.model.forms.ModelPageSettings

case class ModelShowPageAction(id: UUID,
                               @ModelProperty(name = "FormSettings")
                               pageSettings: ModelPageSettings,
                               @ModelProperty(name = "NumberOfPagesToClose")
                               numberOfPagesToClose: Option[String],
                               @ModelProperty(name = "ErrorHandlingType")
                               errorHandlingType: ModelErrorHandlingType,
                               container: LazyContainer)
  extends ModelMicroflowAction

object ModelShowPageAction {
  /**
   * NumberOfPagesToClose is read as an Option[String], so the value is kept as text, not as a
   * number.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelShowPageAction = ModelShowPageAction(
    id,
    data[ModelPageSettings]("FormSettings"),
    data[Option[String]]("NumberOfPagesToClose"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}

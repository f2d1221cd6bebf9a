/*
 * Models a microflow action that closes pages, built from stored data holding an optional page
 * count and an error handling setting.
 */
package com.dravivo.webui.model.microflows

import java.{util => ju}

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelCloseFormAction {
  /**
   * The page count is read as an optional string, not a number, so an absent value becomes None
   * and the text is kept unparsed.
   */
  def apply(id: ju.UUID, container: LazyContainer, data: ModelData): ModelCloseFormAction = ModelCloseFormAction(id, 
    data[Option[String]]("NumberOfPagesToClose"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}

/**
 * Each annotation names the storage key that the factory above reads for that field.
 */
case class ModelCloseFormAction(
    id: ju.UUID,
    @ModelProperty(name = "NumberOfPagesToClose") numberOfPagesToClose: Option[String],
    @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
    container: LazyContainer
) extends ModelMicroflowAction

/*
 * Models a form client action that calls a nanoflow, holding an optional nanoflow string, a
 * progress bar type, an optional progress message and optional confirmation info, together with
 * its id and container.
 */
package com.dravivo.webui.model.forms

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

case class ModelCallNanoflowClientAction(
  id: UUID,
  @ModelProperty(name = "Nanoflow")
  nanoflow: Option[String],
  @ModelProperty(name = "ProgressBar")
  progressBar: ModelProgressBarType,
  @ModelProperty(name = "ProgressMessage")
  progressMessage: Option[ModelText],
  @ModelProperty(name = "ConfirmationInfo")
  confirmationInfo: Option[ModelConfirmationInfo],
  container: LazyContainer
) extends ModelClientAction

object ModelCallNanoflowClientAction {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCallNanoflowClientAction = {
    ModelCallNanoflowClientAction(
      id = id,
      nanoflow = data[Option[String]]("Nanoflow"),
      progressBar = data[ModelProgressBarType]("ProgressBar"),
      progressMessage = data[Option[ModelText]]("ProgressMessage"),
      confirmationInfo = data[Option[ModelConfirmationInfo]]("ConfirmationInfo"),
      container = container
    )
  }

}

/*
 * Builds an immutable microflow-settings model element from stored model data. The companion
 * factory pulls each property out of a ModelData by its string key and requested type. The case
 * class holds those values together with the element's id and its LazyContainer.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelMicroflowSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelMicroflowSettings(
    id = id,
    container = container,
    microflow = data[Option[String]]("Microflow"),
    progressBar = data[ModelProgressBarType]("ProgressBar"),
    progressMessage = data[Option[ModelText]]("ProgressMessage"),
    asynchronous = data[Boolean]("Asynchronous"),
    formValidations = data[ModelFormValidations]("FormValidations"),
    confirmationInfo = data[Option[ModelConfirmationInfo]]("ConfirmationInfo"),
    expectListArgument = data[Boolean]("ExpectListArgument")
  )
}

/**
 * Because container is in the first parameter list, case-class equality, hashCode and copy all
 * include it along with every property.
 */
case class ModelMicroflowSettings(id: UUID,
                                  @ModelProperty(name = "Microflow") microflow: Option[String],
                                  @ModelProperty(name = "ProgressBar") progressBar: ModelProgressBarType,
                                  @ModelProperty(name = "ProgressMessage") progressMessage: Option[ModelText],
                                  @ModelProperty(name = "Asynchronous") asynchronous: Boolean,
                                  @ModelProperty(name = "FormValidations") formValidations: ModelFormValidations,
                                  @ModelProperty(name = "ConfirmationInfo") confirmationInfo: Option[ModelConfirmationInfo],
                                  @ModelProperty(name = "ExpectListArgument") expectListArgument: Boolean,
                                  container: LazyContainer) extends ModelElement

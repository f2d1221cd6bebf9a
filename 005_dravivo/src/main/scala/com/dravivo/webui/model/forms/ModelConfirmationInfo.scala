/*
 * Holds the texts for a confirmation prompt: the question and the captions of its proceed and
 * cancel buttons, kept as a model element with its id and lazy container.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.model.texts.ModelText
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

case class ModelConfirmationInfo(
  id: UUID,
  @ModelProperty(name = "Question") question: ModelText,
  @ModelProperty(name = "ProceedButtonCaption") proceedButtonCaption: ModelText,
  @ModelProperty(name = "CancelButtonCaption") cancelButtonCaption: ModelText,
  container: LazyContainer)
extends ModelElement

object ModelConfirmationInfo {
  /**
   * Reads the three texts from model data under the keys named in the field annotations, and
   * passes id and container through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelConfirmationInfo = {
    ModelConfirmationInfo(
      id,
      data[ModelText]("Question"),
      data[ModelText]("ProceedButtonCaption"),
      data[ModelText]("CancelButtonCaption"),
      container)
  }
}

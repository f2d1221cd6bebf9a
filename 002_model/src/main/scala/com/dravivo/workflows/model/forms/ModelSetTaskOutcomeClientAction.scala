/*
 * Holds a client action that carries a task outcome value plus close-page and commit flags, and
 * can be rebuilt from stored model data.
 */
package com.dravivo.workflows.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.webui.model.forms.ModelClientAction

case class ModelSetTaskOutcomeClientAction(
  id: UUID,
  @ModelProperty(name = "OutcomeValue") outcomeValue: String,
  @ModelProperty(name = "ClosePage") closePage: Boolean,
  @ModelProperty(name = "Commit") commit: Boolean,
  container: LazyContainer) extends ModelClientAction {
}

object ModelSetTaskOutcomeClientAction {
  /**
   * Reads each field by the key in its ModelProperty annotation, so renaming one without the other
   * breaks loading.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSetTaskOutcomeClientAction =
    new ModelSetTaskOutcomeClientAction(
      id, data[String]("OutcomeValue"), data[Boolean]("ClosePage"), data[Boolean]("Commit"), container)
}

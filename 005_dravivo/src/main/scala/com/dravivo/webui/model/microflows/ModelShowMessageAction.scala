/*
 * Models a microflow action that shows a message and pairs its stored model properties with a
 * factory that fills them from stored model data. The companion's apply reads each property from
 * ModelData under the same key that its ModelProperty annotation names. If a property is renamed,
 * the annotation and the key string must be changed together.
 */
package com.dravivo.webui.model.microflows

import java.util.UUID
import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction, ModelTextTemplate}
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelShowMessageAction(id: UUID,
                                  @ModelProperty(name = "Template")
                                  template: ModelTextTemplate,
                                  @ModelProperty(name = "Type")
                                  `type`: ModelShowMessageType,
                                  @ModelProperty(name = "Blocking")
                                  blocking: Boolean,
                                  @ModelProperty(name = "ErrorHandlingType")
                                  errorHandlingType: ModelErrorHandlingType,
                                  container: LazyContainer)
  extends ModelMicroflowAction

object ModelShowMessageAction {
  /**
   * Reads the four stored properties in constructor order and passes id and container through
   * unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelShowMessageAction = ModelShowMessageAction(
    id,
    data[ModelTextTemplate]("Template"),
    data[ModelShowMessageType]("Type"),
    data[Boolean]("Blocking"),
    data[ModelErrorHandlingType]("ErrorHandlingType"),
    container
  )
}

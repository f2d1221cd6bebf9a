/*
 * Defines a counter meter action node and a factory that fills it from raw model data. The factory
 * reads each property by key and passes them in the order of the case class constructor.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelCounterMeterAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelCounterMeterAction(id,
      data("Value"),
      data("Name"),
      data("Description"),
      data("Tags"),
      data("ErrorHandlingType"),
      container)
}

case class ModelCounterMeterAction(id: UUID,
                                   @ModelProperty(name = "Value") value: String,
                                   @ModelProperty(name = "Name") name: String,
                                   @ModelProperty(name = "Description") description: Option[String],
                                   @ModelProperty(name = "Tags", elementType = classOf[ModelMeterTagMapping]) tags: IndexedSeq[ModelMeterTagMapping],
                                   @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                   container: LazyContainer)
  extends ModelMeterAction

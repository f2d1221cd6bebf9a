/*
 * Builds a delete client action from stored model data by reading its ClosePage flag as a Boolean,
 * then keeps the id and lazy container unchanged.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import java.util.UUID

object ModelDeleteClientAction {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDeleteClientAction = new ModelDeleteClientAction(
    id = id,
    closePage = data[Boolean]("ClosePage"),
    container = container
  )
}
  
case class ModelDeleteClientAction(id: UUID, @ModelProperty(name = "ClosePage") closePage: Boolean,
  container: LazyContainer) extends ModelClientAction

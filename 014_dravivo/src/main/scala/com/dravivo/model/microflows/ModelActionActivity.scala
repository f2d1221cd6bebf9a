/*
 * Describes a microflow activity holding one action, a caption and a disabled flag, built by the
 * companion apply from stored ModelData.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelActionActivity {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelActionActivity(
    id = id,
    action = data("Action"),
    caption = data("Caption"),
    disabled = data("Disabled"),
    container = container)
}

case class ModelActionActivity(id: UUID,
                               @ModelProperty(name = "Action") action: ModelMicroflowAction,
                               @ModelProperty(name = "Caption") caption: String,
                               @ModelProperty(name = "Disabled") disabled: Boolean,
                               container: LazyContainer) extends ModelActivity

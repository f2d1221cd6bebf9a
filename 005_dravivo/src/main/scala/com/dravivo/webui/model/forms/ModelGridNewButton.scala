/*
 * Builds a grid control-bar button for creating new entries from stored model data, reading its
 * entity, edit location and form settings by property name.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelGridNewButton {
  def apply(id : UUID, container : LazyContainer, data : ModelData) =
    new ModelGridNewButton(id,
                           data("Entity"),
                           data("EditLocation"),
                           data("FormSettings"),
                           container)
}
case class ModelGridNewButton(id: UUID,
                              @ModelProperty(name = "Entity") entity: Option[String],
                              @ModelProperty(name = "EditLocation") editLocation: ModelNewButtonEditLocation,
                              @ModelProperty(name = "FormSettings") pageSettings: ModelPageSettings,
                              container: LazyContainer) extends ModelGridControlBarButton

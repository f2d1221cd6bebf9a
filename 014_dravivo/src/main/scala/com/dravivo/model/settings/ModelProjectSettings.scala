/*
 * Project document that holds an ordered list of settings parts, along with its id and lazy
 * storage container.
 */
package com.dravivo.model
package settings

import java.util.UUID

import com.dravivo.extensions.settings.ModelProjectSettingsExtension
import com.dravivo.model.projects.ModelProjectDocument
import com.dravivo.modelstorage._

case class ModelProjectSettings(
    id: UUID,
    @ModelProperty(name = "Settings", elementType = classOf[ModelProjectSettingsPart])
    settingsParts: IndexedSeq[ModelProjectSettingsPart],
    container: LazyContainer)
  extends ModelProjectDocument
  with ModelProjectSettingsExtension {

}

object ModelProjectSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    // Looks up the parts under the same "Settings" key that the annotation names, so the two
    // strings must change together.
    new ModelProjectSettings(id, data("Settings"), container)
}

/*
 * Defines a project settings part that holds a UUID and a LazyContainer, with a companion factory
 * that builds it from those values.
 */
package com.dravivo.webui.model.settings

import com.dravivo.model.settings.ModelProjectSettingsPart
import java.util.UUID
import com.dravivo.modelstorage.LazyContainer
import com.dravivo.modelstorage.ModelData

object ModelWebUIProjectSettingsPart {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelWebUIProjectSettingsPart = {
    new ModelWebUIProjectSettingsPart(id, container)
  }
}

/**
 * Because this is a case class, two parts are equal and hash alike whenever both their id and
 * their container are equal.
 */
case class ModelWebUIProjectSettingsPart(val id: UUID, val container: LazyContainer) extends ModelProjectSettingsPart

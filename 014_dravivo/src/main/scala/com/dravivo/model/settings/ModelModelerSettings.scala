/*
 * Settings part that holds only an id and a lazy storage container; its factory has the same
 * three-argument shape as the project settings factory.
 */
package com.dravivo.model
package settings

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelModelerSettings(id: UUID, container: LazyContainer) extends ModelProjectSettingsPart {

}

object ModelModelerSettings {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelModelerSettings(id, container)
}

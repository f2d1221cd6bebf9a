/*
 * Models a client action that carries page settings and a container; the companion's apply builds
 * one from ModelData by reading the "PageSettings" entry.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelCreateObjectClientAction(id: UUID,
                                         @ModelProperty(name = "PageSettings") pageSettings: ModelPageSettings,
                                         container: LazyContainer)
  extends ModelClientAction

object ModelCreateObjectClientAction {
  /**
   * Reads the value under the same name that annotates pageSettings, while id and container pass
   * through unchanged.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelCreateObjectClientAction =
    ModelCreateObjectClientAction(id, data[ModelPageSettings]("PageSettings"), container)
}

/*
 * Defines a client action for saving changes. It carries two flags, one for syncing automatically
 * and one for closing the page, read from stored model data along with its id and container.
 */
package com.dravivo.webui.model.forms

import java.{util => ju}

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelSaveChangesClientAction(
  id: ju.UUID,
  @ModelProperty(name = "SyncAutomatically") syncAutomatically: Boolean,
  @ModelProperty(name = "ClosePage") closePage: Boolean,
  container: LazyContainer)
extends ModelClientAction

object ModelSaveChangesClientAction {

  /**
   * Reads both flags as Booleans from data, using the same keys as the ModelProperty annotations,
   * so a renamed key must change in both places.
   */
  def apply(id: ju.UUID, container: LazyContainer, data: ModelData): ModelSaveChangesClientAction = {
    ModelSaveChangesClientAction(
      id = id,
      syncAutomatically = data[Boolean]("SyncAutomatically"),
      closePage = data[Boolean]("ClosePage"),
      container = container)
  }

}

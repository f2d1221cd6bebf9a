/*
 * User source with no stored properties; its apply ignores the ModelData and keeps only the id and
 * container.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelEmptyUserSource(id: UUID, container: LazyContainer) extends ModelUserSource

object ModelEmptyUserSource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelEmptyUserSource = {
    new ModelEmptyUserSource(id, container)
  }
}

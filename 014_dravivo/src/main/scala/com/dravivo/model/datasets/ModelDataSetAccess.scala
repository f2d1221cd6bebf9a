/*
 * Holds a data set's access list, with one entry per module role, read from stored model data.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * Top of a three-level chain: module role access, then parameter access, then constraint access.
 */
case class ModelDataSetAccess(
    id: UUID,
    @ModelProperty(name = "ModuleRoleAccessList", elementType = classOf[ModelDataSetModuleRoleAccess]) moduleRoleAccessList: IndexedSeq[ModelDataSetModuleRoleAccess],
    container: LazyContainer)
  extends ModelElement

object ModelDataSetAccess {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetAccess = ModelDataSetAccess(id,
    data[IndexedSeq[ModelDataSetModuleRoleAccess]]("ModuleRoleAccessList"),
    container)
}

/*
 * Holds, for one module role, the access entries of the data set's parameters, read from stored
 * model data.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * The role is kept as a string reference rather than a resolved element, and each parameter entry
 * nests its own constraint access list.
 */
case class ModelDataSetModuleRoleAccess(
    id: UUID,
    @ModelProperty(name = "ModuleRole") moduleRole: String,
    @ModelProperty(name = "ParameterAccessList", elementType = classOf[ModelDataSetParameterAccess]) parameterAccessList: IndexedSeq[ModelDataSetParameterAccess],
    container: LazyContainer)
  extends ModelElement

object ModelDataSetModuleRoleAccess {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetModuleRoleAccess = ModelDataSetModuleRoleAccess(id,
    data[String]("ModuleRole"),
    data[IndexedSeq[ModelDataSetParameterAccess]]("ParameterAccessList"),
    container)
}

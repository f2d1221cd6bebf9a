/*
 * Holds one parameter's constraint access entries within a module role's access, read from stored
 * model data.
 */
package com.dravivo.model.datasets

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelDataSetParameterAccess(
    id: UUID,
    @ModelProperty(name = "Parameter") parameter: String,
    @ModelProperty(name = "ConstraintAccessList", elementType = classOf[ModelDataSetConstraintAccess]) constraintAccessList: IndexedSeq[ModelDataSetConstraintAccess],
    container: LazyContainer)
  extends ModelElement

object ModelDataSetParameterAccess {
  /**
   * The parameter string is not checked here against the data set's parameter list, so a stale
   * name is kept as given.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelDataSetParameterAccess = ModelDataSetParameterAccess(id,
    data[String]("Parameter"),
    data[IndexedSeq[ModelDataSetConstraintAccess]]("ConstraintAccessList"),
    container)
}

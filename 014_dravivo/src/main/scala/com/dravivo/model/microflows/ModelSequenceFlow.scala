/*
 * Builds a sequence flow from stored model data: the companion's factory reads each named property
 * from ModelData, and the case class annotations tie each field to the same key, marking origin
 * and destination as pointers.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelSequenceFlow {
  /**
   * Each key read here must match the ModelProperty name on the field it fills.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSequenceFlow =
    ModelSequenceFlow(
      id,
      data[ModelCaseValue]("NewCaseValue"),
      data[Boolean]("IsErrorHandler"),
      data[ModelMicroflowObject]("OriginPointer"),
      data[ModelMicroflowObject]("DestinationPointer"),
      container
    )
}

case class ModelSequenceFlow(id: UUID,
                             @ModelProperty(name = "NewCaseValue") caseValue: ModelCaseValue,
                             @ModelProperty(name = "IsErrorHandler") isErrorHandler: Boolean,
                             @ModelProperty(name = "OriginPointer", isPointer = true) origin: ModelMicroflowObject,
                             @ModelProperty(name = "DestinationPointer", isPointer = true) destination: ModelMicroflowObject,
                             container: LazyContainer) extends ModelFlow

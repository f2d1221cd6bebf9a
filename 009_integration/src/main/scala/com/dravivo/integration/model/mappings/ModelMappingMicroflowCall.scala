/*
 * Models a mapping's microflow call: an optional microflow reference plus its parameter mappings,
 * read from stored model data by key.
 */
package com.dravivo.integration.model.mappings

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelMappingMicroflowCall {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMappingMicroflowCall =
    ModelMappingMicroflowCall(
      id,
      data[Option[String]]("Microflow"),
      data[IndexedSeq[ModelMappingMicroflowParameter]]("ParameterMappings"),
      container
    )
}

/**
 * elementType records the sequence's element class, which erasure removes from IndexedSeq at
 * runtime.
 */
case class ModelMappingMicroflowCall(
    id: UUID,
    @ModelProperty(name="Microflow") microflow: Option[String],
    @ModelProperty(name="ParameterMappings", elementType=classOf[ModelMappingMicroflowParameter]) parameterMappings: IndexedSeq[ModelMappingMicroflowParameter],
    container: LazyContainer
  ) extends ModelElement

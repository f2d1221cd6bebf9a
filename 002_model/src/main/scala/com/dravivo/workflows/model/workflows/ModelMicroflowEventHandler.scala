/*
 * Models an element holding a microflow string and an ordered sequence of call parameter mappings.
 * The companion factory builds it from stored model data, and the class mixes MicroflowReference
 * into ModelElement.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}
import com.dravivo.workflows.model.MicroflowReference

object ModelMicroflowEventHandler {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflowEventHandler =
    ModelMicroflowEventHandler(
      id = id,
      microflow = data[String]("Microflow"),
      parameterMappings = data[IndexedSeq[ModelMicroflowCallParameterMapping]]("ParameterMappings"),
      container = container
    )
}

case class ModelMicroflowEventHandler(
                                       id: UUID,
                                       @ModelProperty(name = "Microflow") microflow: String,
                                       @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMicroflowCallParameterMapping]) parameterMappings: IndexedSeq[ModelMicroflowCallParameterMapping],
                                       container: LazyContainer
                                     ) extends ModelElement with MicroflowReference

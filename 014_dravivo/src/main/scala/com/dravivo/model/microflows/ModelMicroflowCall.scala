/*
 * Represents a call to a microflow inside the model, holding an optional microflow reference,
 * optional queue settings and an ordered sequence of parameter mappings, together with its id and
 * lazy container. The companion apply is the path from stored ModelData to this element.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage._
import com.dravivo.model.queues.ModelQueueSettings

import java.util.UUID

case class ModelMicroflowCall(id: UUID,
                              @ModelProperty(name = "Microflow") microflow: Option[String],
                              @ModelProperty(name = "QueueSettings") queueSettings: Option[ModelQueueSettings],
                              @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelMicroflowCallParameterMapping]) parameterMappings: IndexedSeq[ModelMicroflowCallParameterMapping],
                              container: LazyContainer) extends ModelElement {
}

object ModelMicroflowCall {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelMicroflowCall(
    id = id,
    microflow = data("Microflow"),
    queueSettings = data("QueueSettings"),
    parameterMappings = data("ParameterMappings"),
    container = container)
}

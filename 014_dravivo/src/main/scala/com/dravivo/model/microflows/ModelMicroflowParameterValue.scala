/*
 * Turns a stored model record into a microflow parameter value; the property annotations on the
 * case class name the same keys that the factory reads.
 */
package com.dravivo.model.microflows

import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelMicroflowParameterValue {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflowParameterValue = {
    // Reads each entry as a String, using the same key that the matching @ModelProperty declares
    // on the case class.
    new ModelMicroflowParameterValue(id, data[String]("Microflow"), data[String]("ValueExpression"), container)
  }
}

case class ModelMicroflowParameterValue(id: UUID,
                                        @ModelProperty(name = "Microflow") microflow: String,
                                        @ModelProperty(name = "ValueExpression") val valueExpression: String,
                                        container: LazyContainer) extends ModelExpressionBasedCodeActionParameterValue

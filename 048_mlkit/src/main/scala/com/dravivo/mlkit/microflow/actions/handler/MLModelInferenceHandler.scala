/*
 * Runs model inference, mapping attribute-keyed input values to attribute-keyed outputs or a
 * Throwable.
 */
package com.dravivo.mlkit.microflow.actions.handler

import com.dravivo.basis.value.DravivoValue

trait MLModelInferenceHandler {
  def handleInference(input: Map[AttributeName, DravivoValue]): Either[Throwable, Map[AttributeName, DravivoValue]]
}

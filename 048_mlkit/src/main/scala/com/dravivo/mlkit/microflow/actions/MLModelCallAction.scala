package com.dravivo.mlkit.microflow.actions

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.mlkit.microflow.actions.handler.MLMappingDocumentHandler
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/**
 * Runs the ML model of a mapping document on the input variable's object and returns the output object. A Left of
 * the handler (model file missing, input that does not fit the mapping) is thrown, so the microflow's error handling
 * takes over.
 */
class MLModelCallAction(handler: MLMappingDocumentHandler, mappingDocument: String, inputVariableName: String,
                        outputVariable: String) extends MicroflowAction {

  override def name: String = "Call ML model"
  override def inputVariableNames: Set[String] = Set(inputVariableName)
  override def outputVariableName: Option[String] = Some(outputVariable).filter(_.nonEmpty)

  override def execute(microflow: Microflow): Result = {
    val input = microflow.getScope.getVariable(inputVariableName).flatMap(DravivoValue.toObject)
      .getOrElse(throw new DravivoRuntimeException(s"Variable '$inputVariableName' of ML model call $mappingDocument holds no object."))
    handler.handle(ObjectValue.of(input))(microflow.getContext()) match {
      case Right(output) => Result(output)
      case Left(error) => throw new DravivoRuntimeException(s"ML model call $mappingDocument failed: ${error.getMessage}", error)
    }
  }
}

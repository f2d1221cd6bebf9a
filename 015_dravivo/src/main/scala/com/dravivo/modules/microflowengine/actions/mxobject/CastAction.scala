package com.dravivo.modules.microflowengine.actions.mxobject

import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class CastAction(inputVariableName: String, override val outputVariableName: Option[String]) extends MicroflowAction {

  override def name: String = "Cast"

  override def inputVariableNames: Set[String] = Set(inputVariableName)

  override def execute(microflow: Microflow): Result = {
    // An unset variable and a value that DravivoValue.toObject maps to None both end as None, so
    // both raise the "not set" error.
    val result = microflow.getScope.getVariable(inputVariableName) flatMap DravivoValue.toObject map ObjectValue.of

    result match {
      case Some(value) => new Result(value)
      case None => throw new DravivoRuntimeException(s"Variable '$inputVariableName' is not set")
    }
  }
}

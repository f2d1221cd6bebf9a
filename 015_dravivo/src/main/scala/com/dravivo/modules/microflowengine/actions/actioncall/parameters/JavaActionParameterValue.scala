package com.dravivo.modules.microflowengine.actions.actioncall.parameters

import com.dravivo.basis.value.DravivoValue
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.javaactions.parameters.IStringTemplate

/**
 * getValue gets the calling context and the current scope variables.
 */
abstract class JavaActionParameterValue {
  /**
    * Get the value of this parameter. If the returned value contains a Left<StringTemplate>,
    * then the Microflow engine should execute the StringTemplate to determine the value itself. This is because
    * evaluating the string template requires Microflow-specific logic.
    */
  def getValue(context: IContext, scopeVariables: Map[String, DravivoValue]): Either[IStringTemplate, DravivoValue]

  /**
   * Names of scope variables this value reads.
   */
  def referencedVariables: Seq[String]
}

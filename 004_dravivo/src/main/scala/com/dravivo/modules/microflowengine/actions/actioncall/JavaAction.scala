/*
 * Base for actions that run Java code from a microflow. It exposes its name, declared parameter
 * types, parameter mapping and return type as input constants, and derives the variables it reads
 * from the mapping. Subclasses supply doExecute, which execute forwards to unchanged, and can use
 * convertValue to coerce an argument to its declared kind.
 */
package com.dravivo.modules.microflowengine.actions.actioncall

import java.math.{BigDecimal => JavaBigDecimal}

import com.dravivo.basis.value.{DecimalValue, DravivoValue, StringValue}
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.JavaActionParameterValue
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue}
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

/**
 * Represents Java action that can be executed by the microflow engine.
 *
 *
 *
 * @param actionName the action
 * @param parameterTypes types of parameters
 * @param parameterMapping the actual parameters
 * @param returnType the return type
 */
abstract class JavaAction(
    actionName: String,
    parameterTypes: Seq[(String, IDataType)],
    parameterMapping: Map[String, JavaActionParameterValue],
    returnType: IDataType
  ) extends MicroflowAction {

  /**
   * parameterTypes is turned into a Map here, so if two parameters share a name, only the last
   * one's type is kept.
   */
  override def inputConstants: Map[String, AnyRef] =
    Map[String, AnyRef](
      "actionName" -> this.actionName,
      "javaActionParameters" -> this.parameterTypes.toMap,
      "parameterMapping" -> this.parameterMapping,
      "returnType" -> this.returnType)

  override def inputVariableNames: Set[String] =
    // This is the union of the variables referenced by every mapped parameter value; a variable
    // used by several parameters appears once.
    this.parameterMapping.values.flatMap(pam => pam.referencedVariables).toSet

  /**
   * Decimal values are rebuilt from their string form through Java BigDecimal, so "2.50" becomes a
   * DecimalValue of 2.50, while non-numeric text throws NumberFormatException. Enumeration values
   * become plain StringValues. Empty values and all other types pass through unchanged.
   */
  protected def convertValue(value: DravivoValue, dataType: DataTypeEnum): DravivoValue = {
    dataType match {
      case DataTypeEnum.Decimal if value.nonEmpty =>
        DecimalValue.of(new JavaBigDecimal(value.stringValue()))
      case DataTypeEnum.Enumeration if value.nonEmpty =>
        StringValue.of(value.stringValue)
      case _ => value
    }
  }

  override def execute(microflow: Microflow): ReturnValue = doExecute(microflow)

  def doExecute(microflow: Microflow): ReturnValue
}

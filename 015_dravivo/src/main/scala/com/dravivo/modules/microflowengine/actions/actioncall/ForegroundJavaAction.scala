/*
 * Runs a named user action synchronously and turns its return value into the microflow's result.
 * Each declared parameter is evaluated in the microflow's context and scope, converted to its Java
 * form, and passed in declared order after the context, which is the first argument. An
 * enumeration return is looked up in the return type's enumeration values; any other non-null
 * return is wrapped directly.
 */
package com.dravivo.modules.microflowengine.actions.actioncall

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{EnumerationValue, DravivoValue}
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.JavaActionParameterValue
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.core.IDataType

class ForegroundJavaAction(component: LocalComponent,
                           actionName: String,
                           parameterTypes: Seq[(String, IDataType)],
                           parameterMapping: Map[String, JavaActionParameterValue],
                           returnType: IDataType,
                           override val outputVariableName: Option[String])
  extends JavaAction(actionName, parameterTypes, parameterMapping, returnType) {

  override def name: String = "JavaAction"

  override def doExecute(microflow: Microflow): Result = {
    // A parameter with no mapping becomes null at its position, so the argument positions still
    // match parameterTypes.
    val parameters: Seq[AnyRef] = for ((paramName, paramType) <- parameterTypes) yield {
      parameterMapping.get(paramName).flatMap(param => {
        val paramValue = param.getValue(microflow.getContext, microflow.getScope.getVariables)
        //here no variable resolving is required anymore, getValue returns a definite value
        val javaValue = paramValue map (value => convertValue(value, paramType.getType).get)
        // merge passes a Left string template through unconverted as the argument, whereas the
        // background variant substitutes an empty value.
        Option(javaValue.merge)
      }).orNull
    }

    // Building the argument list as Vector(context) ++ parameters puts the context first, so the
    // action's parameter list is shifted by one.
    val returnValue = component.core.userActionCall(actionName).withParams(Vector(microflow.getContext()) ++ parameters: _*).execute[AnyRef](microflow.getContext())

    // A null return maps to DravivoValue.empty.
    val result = Option(returnValue) match {
      case Some(value) if returnType.getType == IDataType.DataTypeEnum.Enumeration => {
        // The raw return value is the key into the enumeration's values map, and whatever that
        // lookup yields is wrapped.
        EnumerationValue(returnType.getEnumeration.getEnumValues.get(value))
      }
      case Some(value) => DravivoValue(value)
      case None => DravivoValue.empty
    }

    new Result(result)
  }
}

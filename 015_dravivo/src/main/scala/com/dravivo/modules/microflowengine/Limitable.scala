/*
 * Converts a microflow range into an Int limit for the class that mixes it in. A custom range
 * evaluates its limit expression against the microflow variables, logs a warning if the number
 * does not fit in an Int, and then uses its intValue. A constant range gives 1 for a single object
 * and -1 otherwise.
 */
package com.dravivo.modules.microflowengine

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{DravivoValue, NumberValue}
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.model.microflows.{ModelConstantRange, ModelCustomRange, ModelRange}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext

trait Limitable {
  def getLimitValue(component: LocalComponent, context: IContext, logNodeName: String, microflowVariables: Map[String, DravivoValue], range: ModelRange) = {
    val limit: Int = range match {
      case action: ModelCustomRange => {
        val expression = LanguageParserUtil.parseMxExpression(component, action.limitExpression.get)
        val value = expression.evaluate(context, microflowVariables)
        OffsetAmountUtil.warnIfCannotFitInInt(component.core, logNodeName, "Limit", value)
        value match {
          case NumberValue(limit) => limit.intValue
          // Any result that is not a number, such as text, aborts with a runtime exception.
          case _ => throw new DravivoRuntimeException("Limit has to be a number instead of '" + value + "'");
        }
      }
      case action: ModelConstantRange => if (action.singleObject) 1 else -1
    }
    limit
  }
}

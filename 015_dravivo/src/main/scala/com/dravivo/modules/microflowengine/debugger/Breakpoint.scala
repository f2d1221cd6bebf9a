/*
 * Pairs a microflow structure with an optional condition expression and decides, for a running
 * microflow, whether the breakpoint applies.
 */
package com.dravivo.modules.microflowengine.debugger

import com.dravivo.basis.value.BooleanValue
import com.dravivo.core.internal.ICore
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure

class Breakpoint(core: ICore,
				 val microflowStructure: MicroflowStructure,
				 expression: Option[MxExpressionImpl]) {

	/**
	 * A missing expression gives true, and a BooleanValue result gives its own value. Any other
	 * result type gives false, as does a MicroflowException, which is logged. Other exceptions
	 * propagate.
	 */
	def evaluateExpression(microflow: Microflow): Boolean = {
		try {
			expression.map {
				_.evaluate(microflow.getContext, microflow.getScope.getVariables)
			}.collect {
				case boolValue: BooleanValue =>
					boolValue.value
				case _ =>
					false
			}.getOrElse(true)
		} catch {
			case e: MicroflowException =>
				core.getLogger("MicroflowEngine").error(s"Failed to evaluate breakpoint expression [$expression]")
				false
		}
	}

}

/*
 * Repeats a nested loop body while a boolean expression, evaluated against the parent microflow's
 * context and current variables, stays true. The condition is re-evaluated before every iteration,
 * so changes the body makes to shared variables can end the loop. Each iteration gets a fresh
 * nested microflow tagged with its zero-based index.
 */
package com.dravivo.modules.microflowengine.actions.loops

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.BooleanValue
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class WhileLoopMicroflowAction(override val component: LocalComponent,
                               override val microflowStructure: MicroflowStructure,
                               whileExpr: MxExpressionImpl) extends LoopAction {

  override def name: String = {
    "WhileLoop"
  }

  def whilePredicate(microflow: Microflow): Boolean = {
    whileExpr.evaluate(microflow.getContext, microflow.getScope.getVariables) match {
      case value: BooleanValue =>
        value.value
      case _ =>
        // A non-boolean result ends the loop with this exception, which execute does not catch.
        throw new DravivoRuntimeException("Unexpected expression value")
    }
  }

  override def executeLoop(microflow: Microflow): Unit = {
    var index = 0
    while (whilePredicate(microflow)) {
      val nestedAction = createNestedAction(microflow.getContext, microflow.getScope)
      nestedAction.getMetaInfo.put(MicroflowImpl.ITERATION, index)

      executeLoopBody(microflow, nestedAction)

      index += 1
    }
  }
}

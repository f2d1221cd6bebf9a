/*
 * Runs the loop body once per object of a list variable. Each pass gets a fresh nested action
 * whose scope binds the iterator variable to the current object and whose meta info records the
 * list size and the zero-based position. After the loop, execute drops the iterator variable from
 * the microflow scope.
 */
package com.dravivo.modules.microflowengine.actions.loops

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.ObjectValue
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.modules.microflowengine.microflow.{Microflow, ReturnValue}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure

class ListLoopMicroflowAction(override val component: LocalComponent, override val microflowStructure: MicroflowStructure,
                              variableName: String, listVariableName: String)
  extends LoopAction {

  override protected def executeLoop(microflow: Microflow): Unit = {
    val objects = MicroflowAction.getObjectList(microflow.getScope, listVariableName)
    // For a list of three objects, the body runs with ITERATION 0, 1 and 2, and ITERATIONS is 3
    // each time; an empty list runs it zero times.
    for ((currentObject, iteration) <- objects.zipWithIndex) {
      val nestedAction = this.createNestedAction(microflow.getContext, microflow.getScope)
      val metaInfo = nestedAction.getMetaInfo
      metaInfo.put(MicroflowImpl.ITERATIONS, objects.size)
      metaInfo.put(MicroflowImpl.ITERATION, iteration)
      nestedAction.getScope.setVariable(variableName, ObjectValue(currentObject))
      this.executeLoopBody(microflow, nestedAction)
    }
  }

  override def name = "ListLoop"

  override def inputVariableNames = Set(listVariableName, variableName)

  /**
   * Exposes the iterator variable name alongside the inherited constants.
   */
  override def inputConstants = super.inputConstants + ("ListLoopIteratorVariableName" -> variableName)

  override def execute(microflow: Microflow): ReturnValue = {
    // Removal follows super.execute, so the loop runs first and the name is cleared from the outer
    // scope afterwards.
    val returnValue = super.execute(microflow)
    microflow.getScope.removeVariable(variableName)
    returnValue
  }

}

/*
 * Runs a named microflow structure once for each element of an iterable variable, each time as a
 * new synchronous sub microflow. The action is created with the structure name and two variable
 * names. execute drives the loop. The loop uses two exception objects as signals to leave early:
 * one when an iteration returns Break, one when a failure must roll back. When the loop stops, the
 * element variable is cleared from the parent's scope.
 */
package com.dravivo.modules.microflowengine.actions.other

import java.util

import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.modules.microflowengine.microflow.{Break, Microflow, Error_Rollbacked}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure

import scala.collection.JavaConverters._

class NestedLoopedMicroflowAction(component: LocalComponent, microflowStructureName: String, iteratableElementVariableName: String, iterableVariableName: String) extends MicroflowAction {

  override def getName: String = "NestedLoopedMicroflow"

  override def getInputVariableNames: util.Set[String] = Set(iterableVariableName, iteratableElementVariableName).asJava

  override def getInputConstants: util.Map[String, Object] = Map[String, Object]("IterableElementVariableName" -> iteratableElementVariableName, "microflowStructure" -> microflowStructureName).asJava

  override def execute(microflow: Microflow): Any = {
    val microflowStructure = component.microflowEngine().getMicroflowStructure(microflowStructureName)
    val returnValue = try {
      executeLoop(microflow, microflowStructure)
    } catch {
      // A Break from an iteration ends the loop early, and the action then returns Unit instead of
      // null.
      case BreakException => {} //Proceed to hereunder
      case RollbackException => Error_Rollbacked
    }
    // This line runs after a normal end, a break or a rollback, so the element variable is gone
    // from the shared scope once the loop stops.
    microflow.getScopeVariables.remove(iteratableElementVariableName)
    returnValue
  }

  /**
   * This is a control-flow signal thrown out of the for loop and caught only in execute.
   */
  object BreakException extends Exception {}

  object RollbackException extends Exception {}

  private def executeLoop(microflow: Microflow, microflowStructure: MicroflowStructure): Null = {
    val iterationObjects = MicroflowUtil.translateVariableValueToObjectList(microflow.getVariable(iterableVariableName)).asScala
    for ((obj, i) <- iterationObjects.zipWithIndex) {
      //Create the nested submicroflow
      val errorHandlingIsContinue = (errorHandlingType == ModelErrorHandlingType.CONTINUE || errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK) // Custom handling without rollback
      val subMicroflow = new MicroflowImpl(component, microflow.getContext, microflowStructure, errorHandlingIsContinue, true)

      // Because the parent's scope is shared, every iteration sees and changes the same variables.
      subMicroflow.setScope(microflow.getScope())
      // With three elements, the iterations get indexes 0, 1 and 2, and each one gets an
      // "iterations" count of 3.
      subMicroflow.setMetaInfo(subMicroflow.getMetaInfo().put("iteration", i).put("iterations", iterationObjects.size))
      subMicroflow.setVariable(iteratableElementVariableName, obj)
      val iterationReturnValue = try {
        component.core().executeSync(subMicroflow)
      }
      catch {
        case e: Exception =>
          // Under any other handling type, the exception is swallowed and the catch yields Unit,
          // so the loop goes on to the next element.
          if (errorHandlingType == ModelErrorHandlingType.ROLLBACK) {
            MicroflowUtil.processException(e, microflow, this)
            throw RollbackException
          }
      }
      // Throwing here skips all remaining elements.
      if (iterationReturnValue == Break) throw BreakException
      //Otherwise proceed to next iteration
    }
    null
  }

}

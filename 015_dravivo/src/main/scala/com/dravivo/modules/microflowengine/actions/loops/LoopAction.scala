/*
 * Runs a loop action whose body is a nested microflow built from microflowStructure. Subclasses
 * supply executeLoop and, for each iteration, call createNestedAction and then executeLoopBody.
 * Private control exceptions carry a break or a rollback out of the iteration code. execute turns
 * them into the Break or Error_Rollbacked return values, or returns Result.empty when the loop
 * ends normally.
 */
package com.dravivo.modules.microflowengine.actions.loops

import com.dravivo.basis.component.LocalComponent
import com.dravivo.logging.ILogNode
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelErrorHandlingType
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.{Break, Microflow, ReturnValue, Scope}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.modules.microflowengine.microflow.{Error_Rollbacked, Result}
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.control.NonFatal

/**
  * Base trait of LoopAction implementations.
  *
  * The loop body is represented by the `microflowStructure` instance, which is executed
  * as a nested microflow for each iteration.
  */
trait LoopAction extends MicroflowAction {

  import LoopAction._

  protected val component: LocalComponent

  protected val microflowStructure: MicroflowStructure

  private lazy val logger: ILogNode = component.core.getLogger("MicroflowEngine")

  override def inputConstants: Map[String, AnyRef] = Map(
    "microflowStructure" -> microflowStructure.name
  )

  /**
   * Only the two private control exceptions are caught here. Any other exception, such as one
   * thrown by a subclass's loop condition, propagates out of execute.
   */
  override def execute(microflow: Microflow): ReturnValue = {
    try {
      executeLoop(microflow)
      Result.empty
    }
    catch {
      case BreakException =>
        Break
      case RollbackException =>
        Error_Rollbacked
    }
  }

  /**
    * Executes Loop action.
    */
  protected def executeLoop(microflow: Microflow): Unit

  /**
    * Creates an instance of MicroflowImpl for nested structure.
    *
    * @param context context of parent microflow
    * @return instance of MicroflowImpl for nested structure
    */
  protected def createNestedAction(context: IContext, scope: Scope): MicroflowImpl = {
    // The nested microflow continues on error only for CONTINUE and CUSTOMWITHOUTROLLBACK;
    // ROLLBACK and every other type give false.
    val errorHandlingIsContinue = errorHandlingType == ModelErrorHandlingType.CONTINUE || errorHandlingType == ModelErrorHandlingType.CUSTOMWITHOUTROLLBACK
    val action = new MicroflowImpl(component, context, microflowStructure, errorHandlingIsContinue, true)
    // Every nested action built this way uses the scope passed in rather than a fresh one.
    action.setScope(scope)
    action
  }

  protected def executeLoopBody(microflow: Microflow, nestedAction: MicroflowImpl): Unit = {
    val iterationReturnValue = try {
      component.core.executeSync[AnyRef](nestedAction)
    } catch {
      // Under ROLLBACK the error goes to MicroflowUtil.processException with the parent microflow,
      // and RollbackException ends the loop. For any other type the error is only logged at debug
      // level, and the loop goes on.
      case NonFatal(e: Exception) =>
        errorHandlingType match {
          case ModelErrorHandlingType.ROLLBACK =>
            MicroflowUtil.processException(e, microflow.asInstanceOf[MicroflowImpl], this)
            throw RollbackException
          case _ =>
            logger.debug("Exception occurred in loop activity, continuing microflow", e)
        }
    }

    // A Break from the body becomes BreakException, which unwinds through the subclass's loop up
    // to execute. After a logged exception the value is not Break, so looping continues.
    if (iterationReturnValue == Break) {
      throw BreakException
    }
  }
}

object LoopAction {
  private object BreakException extends Exception
  private object RollbackException extends Exception
}

/*
 * Turns a code block or an action name into a runnable action: the companion object wraps the
 * block in a CoreAction, while the class runs a microflow when the model store has one with that
 * name and otherwise asks the action registry.
 */
package com.dravivo.basis.action

import scala.collection.immutable.ArraySeq

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.UserAction

/**
  * Usage:
  * val action = CustomActionFactory.createAction(context, { ... })
  * val result = action.execute()
  * */
object CustomActionFactory {
  /**
   * The block is passed by name, so it runs on every execute call, not when the action is created.
   */
  def createAction(context: IContext, block: => Unit): CoreAction[Void] = new CoreAction[Void](context) {
    override def execute(): Void = {
      block
      null
    }
  }
}

class CustomActionFactory(modelStore: ComponentModelStore, microflowEngine: MicroflowEngineModule, actionRegistry: IActionRegistry) {

  def createUserAction(context: IContext, name: String, params: Array[Object], executeInTransaction: Boolean = true): Option[UserAction[_]] = {
    modelStore.microflows().contains(name) match {
      // Each parameter is converted with DravivoValue.apply; the array is wrapped without copying.
      case true => Some(microflowEngine.createMicroflow(context, name, executeInTransaction, ArraySeq.unsafeWrapArray(params).map(DravivoValue.apply)).asInstanceOf[UserAction[_]])
      case false => createJavaAction(context, name, params)
    }
  }

  /**
   * A direct call skips the microflow lookup.
   */
  def createJavaAction(context: IContext, name: String, objects: Array[Object]): Option[UserAction[_]] =
    actionRegistry.createUserAction(context, name, objects)

}

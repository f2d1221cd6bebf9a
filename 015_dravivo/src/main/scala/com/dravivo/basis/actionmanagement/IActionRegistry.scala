/*
 * Declares a registry that stores user actions and microflows by name and builds runnable
 * UserAction instances from them. The builders return Option. Each microflow is registered
 * together with a MicroflowInstantiator, which turns a context and named parameter values into an
 * action.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.basis.actionmanagement.IActionRegistry.MicroflowInstantiator
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.actionmanagement.IActionRegistrator
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, UserAction}

import scala.collection.immutable.ListMap

trait IActionRegistry extends IActionRegistrator {

  def registerUserAction(actionName: String, userAction: (IContext, Array[java.lang.Object]) => Any): Unit

  def createUserAction(context: IContext, actionName: String, params: Array[java.lang.Object]): Option[UserAction[AnyRef]]

  /**
   * Each name maps to the microflow's structure and the instantiator that builds its action.
   */
  def register(microflows: Map[String, (MicroflowStructure, MicroflowInstantiator)]): Unit
  // Returns the parameters for a registered microflow.
  def microflowParameters(actionName: String): ListMap[String, IDataType]

  // Creates an action that can be executed that executes the given microflow with the given parameters.
  def createMicroflowAction(context: IContext, microflowName: String, params: Map[String, DravivoValue]): Option[UserAction[AnyRef]]

}

object IActionRegistry {
  /**
   * It receives the context and the parameter values keyed by parameter name.
   */
  type MicroflowInstantiator = (IContext, Map[String, DravivoValue]) => UserAction[AnyRef]
}

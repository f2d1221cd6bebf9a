/*
 * Wires a component's data-validation action and its configured entity event handlers into the
 * component's action manager. The apply method registers the validation action with the core, then
 * a commit listener that runs it before commit, then one listener per entry in the store's
 * action-listener list. Each entry picks its listener class by event type and attaches its
 * microflow before or after that event.
 */
package com.dravivo.basis.action

import com.dravivo.basis.action.user._
import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.component.LocalComponent
import com.dravivo.core.CoreException
import com.dravivo.model.domainmodels.{ModelActionMoment, ModelEntity, ModelEventType}
import com.dravivo.systemwideinterfaces.core.UserActionListener

object ActionListenerFactory {

  @throws[CoreException]
  def apply(component: LocalComponent) {
    val actionManager: ActionManager = component.actionManager
    // Register action
    val dva = new DataValidationAction(component.core)
    component.core.registerUserAction(classOf[DataValidationAction].getName, dva.validate)

    // Register listeners
    val dvCommitListener = new DataValidationCommitListener()
    // Passing true makes a false validation result raise an error.
    dvCommitListener.addBeforeEvent(classOf[DataValidationAction].getCanonicalName, true)
    actionManager.register(dvCommitListener)

    component.store.actionListeners.foreach { event =>
      // Every event's container must be an entity; any other container makes the cast throw
      // ClassCastException.
      val entityQualifiedName = event.getContainer.asInstanceOf[ModelEntity].qualifiedName
      val al: UserActionListener[_] =
        event.event match {
          case ModelEventType.COMMIT => new EventCommitListener(component, entityQualifiedName)
          case ModelEventType.CREATE => new CreateActionListener(component, entityQualifiedName)
          case ModelEventType.DELETE => new DeleteActionListener(component, entityQualifiedName)
          case ModelEventType.ROLLBACK => new RollbackActionListener(component, entityQualifiedName)
          // An unknown type or moment stops the loop with an exception, and listeners registered
          // for earlier entries stay registered.
          case _ => throw new CoreException("Unknown event type: " + event.event)
      }
      event.moment match {
        case ModelActionMoment.BEFORE => al.addBeforeEvent(event.microflow, event.raiseErrorOnFalse)
        // After-events take no error flag, so raiseErrorOnFalse is not used here.
        case ModelActionMoment.AFTER => al.addAfterEvent(event.microflow)
        case _ => throw new CoreException("Unknown event moment: " + event.moment)
      }
      actionManager.register(al)
    }
  }

}

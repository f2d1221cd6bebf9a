/*
 * Registers all runtime action listeners, and all of the work happens in the constructor, so the
 * object keeps no state. It first registers the data validation action as a user action and adds a
 * commit listener that runs it before the commit event. It then turns each model event handler
 * from the component's store into one listener, chosen by event kind and given the handler's
 * microflow as a before or after event, and registers each one with the action manager. An unknown
 * event or moment throws CoreException, and listeners registered before that point stay
 * registered.
 */
package com.dravivo.basis.action;

import com.dravivo.basis.action.user.CreateActionListener;
import com.dravivo.basis.action.user.DataValidationAction;
import com.dravivo.basis.action.user.DataValidationCommitListener;
import com.dravivo.basis.action.user.DeleteActionListener;
import com.dravivo.basis.action.user.EventCommitListener;
import com.dravivo.basis.action.user.RollbackActionListener;
import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEventHandler;

import java.util.List;

public final class ActionListenerFactory {
	
	public ActionListenerFactory(LocalComponent component) throws CoreException {
		ActionManager actionManager = component.actionManager();
		
		//register the data validation action and its commit listener//
		DataValidationAction dataValidationAction = new DataValidationAction(component);
		// The validate method is registered as a user action under this class's name, so listeners
		// can refer to it by that name.
		component.core().registerUserAction(DataValidationAction.class.getName(), dataValidationAction::validate);
		ActionListener commitListener = new DataValidationCommitListener();
		// The true here is passed in the same position as the handler's raise-error-on-false flag
		// in the loop below.
		commitListener.addBeforeEvent(
			DataValidationAction.class.getCanonicalName(), true
		);
		actionManager.register(commitListener);
		
		// The store's list is cast through a raw List to read it as model event handlers, so a
		// wrong element type only fails later, at use.
		for (ModelEventHandler handler : (List<ModelEventHandler>) (List) component.store().getActionListeners()) {
			ActionListener actionListener;
			// The handler's container must be a ModelEntity, or this cast throws
			// ClassCastException.
			String entityName = ((ModelEntity) handler.getContainer()).getQualifiedName();
			
			switch (handler.getEvent()) {
			case COMMIT:
				actionListener = new EventCommitListener(component, entityName);
				break;
			case CREATE:
				actionListener = new CreateActionListener(component, entityName);
				break;
			case DELETE:
				actionListener = new DeleteActionListener(component, entityName);
				break;
			case ROLLBACK:
				actionListener = new RollbackActionListener(component, entityName);
				break;
			default:
				throw new CoreException("Unknown event type: " + handler.getEvent());
			}
			
			// Only BEFORE events take the raise-error-on-false flag, and AFTER events take just
			// the microflow.
			switch (handler.getMoment()) {
			case BEFORE:
				actionListener.addBeforeEvent(
					handler.getMicroflow(), handler.getRaiseErrorOnFalse()
				);
				break;
			case AFTER:
				actionListener.addAfterEvent(
					handler.getMicroflow()
				);
				break;
			default:
				throw new CoreException("Unknown event moment: " + handler.getMoment());
			}
			
			// Each handler gets its own listener, so two handlers for the same entity and event
			// register two separate listeners.
			actionManager.register(actionListener);
		}
	}
}

/*
 * Runs a main action synchronously, wrapped by the before and after event actions that
 * EventExtendedAction gathers from matching listeners. Before actions run first, once per event
 * object of the main action, or once with a null object when it has none; each must yield a
 * Boolean, and a false either throws or makes executeAction return null without running anything
 * else. If all of them pass and the state is not ERROR, the replace action, when one was
 * registered, runs in place of the main action through the component's action manager. After
 * actions then run per event object, and their results are ignored.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

public final class SyncEventExtendedAction<T extends CoreAction<R>, R> extends EventExtendedAction<T, R> {

	/**
	 * Supplies the action manager that runs the main action and the core that runs every event
	 * action.
	 */
	private LocalComponent component;
	
	public SyncEventExtendedAction(LocalComponent component, T action, List<ActionListener<T>> list, Object... params){
		super(action, list, params);
		this.component = component;
	}
	
	@Override
	protected R executeAction() throws CoreException {
		R result = null;
		// execute before events
		if(executeBeforeActionsSync() && this.getState() != ActionState.ERROR){
			try {
				//execute replace action or regular action
				if(getReplaceAction() != null) action = getReplaceAction();
				result = component.actionManager().executeSync(action, false);
			} catch (Exception e) {
				// Any failure of the main action, checked or unchecked, leaves as a CoreException,
				// and the after actions are skipped.
				throw new CoreException(e);
			}
			executeAfterActionsSync();
		}
		
		return result;
	}
	
	boolean executeBeforeActionsSync() throws CoreException {
	    // For each before action, in registration order, every event object is tried before moving
	    // on; with 2 before actions and 3 event objects there are up to 6 runs, and the first
	    // false stops them all.
	    for (EventActionInfo<?> eventActionInfo : getBeforeActions()) {
	        if (action.getEventObjects().size() > 0) {
	            for (IDravivoObject object : action.getEventObjects()) {
	                if (!executeBeforeAction(eventActionInfo, object)) {
                        if (eventActionInfo.raiseExceptionOnFalse) {
                            throw new DravivoRuntimeException(
                                    "Before action '" + eventActionInfo.actionName + "' returned false, aborting main action execution.");
                        } else {
                            return false;
                        }
	                }
	            }
	        } else {
	            if (!executeBeforeAction(eventActionInfo, null)) {
	                if (eventActionInfo.raiseExceptionOnFalse) {
                        throw new DravivoRuntimeException(
                                "Before action '" + eventActionInfo.actionName + "' returned false, aborting main action execution.");
                    } else {
                        return false;
                    }
	            }
	        }
	    }
	    
		return true;
	}

	/*
	 * Helper method to execute a before action synchronously with passed IDravivoObject as context
	 */
    private boolean executeBeforeAction(EventActionInfo<?> action, IDravivoObject obj) throws CoreException {
        Object result;
        // The object goes in as one parameter, even when null, so a named Java action gets its
        // constructor arguments from getConstructorArgs.
        result = component.core().executeSync(createEventAction(component, this.getContext(), action, obj));
        // A null or non-Boolean result is rejected rather than treated as false.
        if (result instanceof Boolean) {
            return (boolean) result;
        } else {
            throw new CoreRuntimeException("Return value of before action '" + action.actionName + "' should not be null, but of type boolean");
        }
    }
	
	protected void executeAfterActionsSync() throws CoreException{
	    for (EventActionInfo<?> eventActionInfo : getAfterActions()) {
            if (action.getEventObjects().size() > 0) {
                for (IDravivoObject object : action.getEventObjects()) {
                    component.core().executeSync(createEventAction(component, this.action.getContext(), eventActionInfo, object));
                }
            } else {
                // No parameters are passed here, so a named Java action is built with just
                // (component, context).
                component.core().executeSync(createEventAction(component, this.action.getContext(), eventActionInfo));
            }
        }
	}
}

/*
 * Runs a wrapped action together with its before and after event actions, one after another on the
 * calling thread. Before actions run first, once per event object. The first false either throws
 * or ends the run with a null result, depending on the info. The main or replacing action then
 * runs, and the after actions follow only if it succeeded.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;

import scala.Option;

public final class SyncEventExtendedAction<T extends ICoreAction<R>, R> extends EventExtendedAction<T, R> {

    private LocalComponent component;

    public SyncEventExtendedAction(LocalComponent component, T action, List<ActionListener<T>> actionListeners, Object... parameters) {
        super(action, actionListeners, parameters);
        this.component = component;
    }

    protected R executeAction() throws CoreException {
        R result = null;

        boolean proceed = executeBeforeActionsSync();

        if (proceed && getState() != ActionState.ERROR) {
            try {

                if (getReplaceAction() != null) {
                    action = getReplaceAction();
                }
                // Any failure of the main action is wrapped in a CoreException, and the after
                // actions are then skipped.
                result = (R) this.component.actionManager().executeSync(action, false);

            } catch (Exception e) {
                throw new CoreException(e);
            }
            executeAfterActionsSync();
        }
        return result;
    }

    /**
     * Returns true when every before action returned true for every event object, or when there
     * are none; an info with raiseExceptionOnFalse turns a false into an exception that propagates
     * to the caller.
     */
    boolean executeBeforeActionsSync() {
        boolean result = true;
        for (EventActionInfo<?> action : getBeforeActions()) {
            if (this.action.getEventObjects().size() > 0) {
                for (IDravivoObject dravivoObject : this.action.getEventObjects()) {
                    result = executeBeforeAction(action, dravivoObject);

                    if (!result) {
                        if (action.raiseExceptionOnFalse) {
                            throw new DravivoRuntimeException("Before action '" + action.actionName + "' returned false, aborting main action execution.");
                        } else {
                            return result;
                        }
                    }
                }
            } else {
                result = executeBeforeAction(action, null);

                if (!result) {
                    if (action.raiseExceptionOnFalse) {
                        throw new DravivoRuntimeException("Before action '" + action.actionName + "' returned false, aborting main action execution.");
                    } else {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    private boolean executeBeforeAction(EventActionInfo<?> action, IDravivoObject dravivoObject) {
        // Before actions run in this wrapper's context; a null event object becomes an empty
        // Option.
        Object executeResult = this.component.core().executeSync(createEventAction(component, getContext(), action, Option.apply(dravivoObject)));
        // A null result also fails this check, so every before action must return a Boolean.
        if (!(executeResult instanceof Boolean)) {
            throw new CoreRuntimeException("Return value of before action '" + action.actionName + "' should not be null, but of type boolean");
        }
        return (Boolean) executeResult;
    }

    /**
     * After actions run in the main action's context, and an exception from one of them propagates
     * and skips the rest.
     */
    protected void executeAfterActionsSync() {
        for (EventActionInfo<?> action : getAfterActions()) {
            if (this.action.getEventObjects().size() > 0) {
                for (IDravivoObject dravivoObject : this.action.getEventObjects()) {
                    this.component.core().executeSync(createEventAction(component, this.action.getContext(), action, Option.apply(dravivoObject)));
                }
            } else {
                this.component.core().executeSync(createEventAction(component, this.action.getContext(), action, Option.empty()));
            }
        }
    }

}

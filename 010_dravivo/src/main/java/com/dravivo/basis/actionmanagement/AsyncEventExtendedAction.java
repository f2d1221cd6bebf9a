/*
 * Runs a wrapped action together with the before and after event actions that listeners attached
 * to it, submitting each event action to the core as its own task and waiting on the futures. All
 * before actions are started first and then awaited in order. The main or replacing action runs
 * only if none of them returned false and no ERROR state was recorded, and the call blocks on its
 * future. After actions are then started and awaited the same way, and their failures are recorded
 * on this action instead of being thrown.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import scala.Option;

public final class AsyncEventExtendedAction<T extends ICoreAction<R>, R> extends EventExtendedAction<T, R> {

    /**
     * Supplies the core, the action manager and the factories used to create and run every event
     * action and the main action.
     */
    private LocalComponent component;

    public AsyncEventExtendedAction(LocalComponent component, T action, List<ActionListener<T>> actionListeners, Object... parameters) {
        super(action, actionListeners, parameters);
        this.component = component;
    }

    protected R executeAction() throws InterruptedException, ExecutionException {
        R result = null;

        final List<Future<?>> futures = executeTriggeredActions(getContext(), getBeforeActions());

        boolean proceed = awaitTriggeredBeforeActionsCompletion(futures, getBeforeActions());
        if (proceed && getState() != ActionState.ERROR) {
            try {
                if (getReplaceAction() != null) {
                    action = getReplaceAction();
                }
                // Blocks until the main action finishes; an ExecutionException from it propagates
                // to the caller and the after actions are skipped.
                result = this.component.actionManager().executeWithoutEvent(action).get();
            } catch (ExecutionException e) {
                throw e;
            }

            // After actions get the main action's context, which is the replacing action's context
            // when one was swapped in; before actions used this wrapper's context.
            final List<Future<?>> afterFutures = executeTriggeredActions(action.getContext(), getAfterActions());

            awaitTriggeredAfterActionsCompletion(afterFutures);
        }

        return result;
    }

    /**
     * Submits one task per info per event object of the wrapped action, or one task without an
     * event object when it has none, keeping info order so futures can be mapped back to infos by
     * index.
     */
    protected List<Future<?>> executeTriggeredActions(IContext context, List<EventActionInfo<?>> allActions) {

        final List<Future<?>> futures = new ArrayList<Future<?>>();

        for (EventActionInfo<?> action : allActions) {
            if (this.action.getEventObjects().size() > 0) {
                for (IDravivoObject dravivoObject : this.action.getEventObjects()) {
                    futures.add(this.component.core().execute(createEventAction(component, context, action, Option.apply(dravivoObject))));
                }
            } else {
                futures.add(this.component.core().execute(createEventAction(component, context, action, Option.empty())));
            }
        }

        return futures;
    }

    /**
     * Futures are matched to infos by index; each before action yielded one future per event
     * object, or a single future when there are no event objects.
     */
    protected boolean awaitTriggeredBeforeActionsCompletion(List<Future<?>> futures, List<EventActionInfo<?>> beforeActionInfos) {
        boolean result = true;

        int i = 0;
        final int futuresPerInfo = Math.max(1, this.action.getEventObjects().size());
        for (Future<?> future : futures) {
            // Example: 3 infos and 2 event objects give 6 futures; the fourth future (i = 3) maps
            // to 3 / 2 = 1, the second info. With no event objects futuresPerInfo is 1 and indices
            // match directly.
            final int infoIndex = i++ / futuresPerInfo;
            try {
                result = (Boolean) future.get();

                if (result) {
                    continue;
                }

                final EventActionInfo<?> beforeActionInfo = beforeActionInfos.get(infoIndex);

                if (beforeActionInfo.raiseExceptionOnFalse) {
                    // This exception is caught by the catch below, so it is recorded as the
                    // action's exception with ERROR state instead of propagating, and waiting
                    // continues with the next future.
                    throw new DravivoRuntimeException("Before action '" + beforeActionInfo.actionName + "' returned false, aborting main action execution.");
                } else {
                    break;
                }

            } catch (Exception e) {
                // A failed task, a non-Boolean result or a null result all end up here; result
                // keeps its previous value, so the ERROR state is what stops the main action.
                setException(e);
                setState(ActionState.ERROR);
            }
        }

        return result;
    }

    protected void awaitTriggeredAfterActionsCompletion(List<Future<?>> futures) {
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                setException(e);
                setState(ActionState.ERROR);
            }
        }
    }
}

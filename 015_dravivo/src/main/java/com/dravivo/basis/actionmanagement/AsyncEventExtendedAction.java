/*
 * Runs a user action wrapped in before- and after-event actions, sending each one to the
 * ActionManager asynchronously. executeAction starts every before action and waits for all of
 * them; if one returns false or fails, the main action is skipped and null is returned. Otherwise
 * the main action may be replaced, is then run and awaited, and the after actions run in its
 * context. Failures of after actions are recorded in the state, but the main result is still
 * returned.
 */
package com.dravivo.basis.actionmanagement;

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

import scala.Option;
import scala.concurrent.Future;
import scala.jdk.javaapi.FutureConverters;

public final class AsyncEventExtendedAction<T extends ICoreAction<R>, R> extends EventExtendedAction<T, R> {

    private final ActionManager actionManager;

    public AsyncEventExtendedAction(ActionManager actionManager, T action, List<ActionListener<T>> eventActionListeners, Object... eventObjects) {
        super(action, eventActionListeners, eventObjects);
        this.actionManager = actionManager;
    }

    @Override
    public R executeAction() throws InterruptedException, ExecutionException {
        final List<Future<?>> futuresOfBeforeActions = executeTriggeredActions(getContext(), getBeforeActions());
        boolean checkBeforeResult = awaitTriggeredBeforeActionsCompletion(futuresOfBeforeActions, getBeforeActions());
        // ERROR is set by awaitTriggeredBeforeActionsCompletion whenever a before action threw.
        if (!checkBeforeResult || (getState() == ActionState.ERROR)) {
            return null;
        }

        // Runs after the before actions, so the after actions below use the context of whichever
        // action is current by then.
        replaceActionIfRequested();

        // Blocks the calling thread until the main action finishes.
        R result = FutureConverters.asJava(actionManager.executeAsync(getAction(), false)).toCompletableFuture().get();

        final List<Future<?>> futuresOfAfterActions = executeTriggeredActions(getAction().getContext(), getAfterActions());
        awaitTriggeredAfterActionsCompletion(futuresOfAfterActions);

        return result;
    }

    List<Future<?>> executeTriggeredActions(IContext c, List<EventActionInfo<?>> actionInfos) {
        List<Future<?>> result = new ArrayList<>();
        for (EventActionInfo<?> actionInfo : actionInfos) {
            // Creates one action per event object for each info, in info-major order: 2 infos and
            // 3 objects give 6 futures, the first 3 for info 0.
            if (getAction().getEventObjects().size() > 0) {
                for (final IDravivoObject eventObject : getAction().getEventObjects()) {
                    final ListenerAction<Object> action = actionManager.createEventAction(c, actionInfo, Option.apply(eventObject));
                    result.add(actionManager.executeAsync(action, true));
                }
            }
            else {
                final ListenerAction<Object> action = actionManager.createEventAction(c, actionInfo, Option.empty());
                result.add(actionManager.executeAsync(action, true));
            }
        }
        return result;

    }

    boolean awaitTriggeredBeforeActionsCompletion(List<Future<?>> triggeredFutures, List<EventActionInfo<?>> beforeActions) {
        boolean awaitedSuccess = true;

        int i = 0;
        for (Future<?> f : triggeredFutures) {
            try {
                // A null or non-Boolean result throws here and is handled as an error by the catch
                // below.
                awaitedSuccess = (Boolean) FutureConverters.asJava(f).toCompletableFuture().get();

                if (awaitedSuccess) {
                    // All fine so let's go ahead to the next f
                    i++;
                }
                else {
                    // Futures are grouped per before-action, one per event object, so the future
                    // index is divided by the group size to find the before-action.
                    final EventActionInfo<?> actionInfo = beforeActions.get(i / Math.max(1, getAction().getEventObjects().size()));
                    if (actionInfo.raiseExceptionOnFalse)
                        throw new DravivoRuntimeException("Before action '" + actionInfo.actionName + "' returned false, aborting main action execution.");

                    // One F returned false so we will abort execution of this action
                    break;
                }
            } catch (Exception e) {
                // An error does not stop the loop; the remaining futures are still awaited, and
                // awaitedSuccess keeps its last value.
                setException(e);
                setState(ActionState.ERROR);
                i++;
            }
        }

        return awaitedSuccess;
    }

    void awaitTriggeredAfterActionsCompletion(List<Future<?>> triggeredFutures) {
        for (Future<?> f : triggeredFutures) {
            try {
                // The results are ignored; each failure calls setException again, and the loop
                // goes on to the remaining futures.
                FutureConverters.asJava(f).toCompletableFuture().get();
            } catch (Exception e) {
                setException(e);
                setState(ActionState.ERROR);
            }
        }
    }

}

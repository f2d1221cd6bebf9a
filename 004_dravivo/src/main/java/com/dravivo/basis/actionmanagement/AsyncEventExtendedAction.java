/*
 * Runs one action and its triggered event actions through the ActionManager. Before actions are
 * started asynchronously and awaited one by one, and each must yield a boolean. Only when they
 * allow it and the state is not ERROR does the main action run; its result is awaited, then the
 * after actions are started in the main action's context and awaited. Failures of the triggered
 * actions are recorded through setException and the ERROR state instead of being thrown.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.ActionState;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import scala.concurrent.Future;
import scala.jdk.javaapi.FutureConverters;

public final class AsyncEventExtendedAction<T extends ICoreAction<R>, R> extends EventExtendedAction<T, R> {
    private final ActionManager actionManager;
    /**
     * Compares keys by reference, mapping each future started here to its event action so that a
     * false result can be traced back to raiseExceptionOnFalse.
     */
    private final Map<Future<?>, EventActionInfo<?>> futureEventActions = new IdentityHashMap<>();

    public AsyncEventExtendedAction(ActionManager actionManager, T action, List<ActionListener<T>> actionListeners, Object... args) {
        super(action, actionListeners, args);
        this.actionManager = actionManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R executeAction() throws InterruptedException, ExecutionException {
        boolean canContinue;
        Object result = null;

        List<Future<?>> beforeActionFutures = executeTriggeredActions(getContext(), getBeforeActions());
        canContinue = awaitTriggeredBeforeActionsCompletion(beforeActionFutures, getBeforeActions());
        if (canContinue && getState() != ActionState.ERROR) {
            // Runs before getAction() is read, so an action swapped in here is the one that gets
            // executed.
            replaceActionIfRequested();
            Future<R> mainActionFuture = (Future<R>) actionManager.executeAsync(getAction(), false);
            // Blocks the calling thread until the main action completes.
            result = FutureConverters.asJava(mainActionFuture).toCompletableFuture().get();
            // After actions use the main action's context, while before actions use getContext().
            List<Future<?>> afterActionFutures = executeTriggeredActions(getAction().getContext(), getAfterActions());
            awaitTriggeredAfterActionsCompletion(afterActionFutures);
        }

        return (R) result;
    }

    List<Future<?>> executeTriggeredActions(IContext context, List<EventActionInfo<?>> eventActions) {
        List<Future<?>> futures = new ArrayList<>();

        for (EventActionInfo<?> eventActionInfo : eventActions) {
            // One future is started for each applicable object. The lambda returns the boolean
            // from futures.add only to meet the Scala function's return type.
            getApplicableEventObjects(eventActionInfo).foreach(mo -> {
                ICoreAction<?> coreAction = actionManager.createEventAction(context, eventActionInfo, mo);
                Future<?> future = actionManager.executeAsync(coreAction, true);
                futureEventActions.put(future, eventActionInfo);
                return futures.add(future);
            });
        }

        return futures;
    }

    @SuppressWarnings("ReassignedVariable")
    boolean awaitTriggeredBeforeActionsCompletion(List<Future<?>> futures, List<EventActionInfo<?>> eventActions) {
        boolean canContinue = true;
        int i = 0;
        for (Future<?> future : futures) { // plain loop, so that a false result can stop the remaining checks
            try {
                // A result that is not a Boolean causes a ClassCastException, which the handler
                // below records as ERROR.
                canContinue = (boolean) FutureConverters.asJava(future).toCompletableFuture().get();
                if (canContinue) {
                    // i counts true results and indexes eventActions only for futures that were
                    // not created by executeTriggeredActions.
                    i++;
                } else {
                    EventActionInfo<?> eventAction = futureEventActions.containsKey(future) ? futureEventActions.get(future) : eventActions.get(i);
                    if (eventAction.raiseExceptionOnFalse) {
                        // This exception is thrown inside the try, so the catch below records it
                        // and sets ERROR. executeAction then skips the main action through its
                        // state check.
                        throw new DravivoRuntimeException("Before action '" + eventAction.actionName + "' returned false, aborting main action execution.");
                    }
                    break;
                }

            } catch (Exception ex) {
                setException(ex);
                setState(ActionState.ERROR);
            }
        }
        // Returns the last value read, which is true if every before action returned true or if
        // there were none.
        return canContinue;
    }

    void awaitTriggeredAfterActionsCompletion(List<Future<?>> futures) {
        // Waits for every future even after one fails, and each failure is recorded as ERROR.
        futures.forEach(future -> {
            try {
                FutureConverters.asJava(future).toCompletableFuture().get();
            } catch (Exception ex) {
                setException(ex);
                setState(ActionState.ERROR);
            }
        });
    }

}

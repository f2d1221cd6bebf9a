/*
 * Base class for wrapping a core action with event actions that listeners attach to it. On
 * execution it asks every listener whether it applies and gathers their before actions, at most
 * one replacing action and their after actions. It then hands control to the subclass's
 * executeAction, which decides how these run. It also builds event actions from an info: a
 * function becomes an action that returns true, and a name becomes either a microflow or a Java
 * action, with the current event object as its argument.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.value.DravivoValue;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

public abstract class EventExtendedAction<T extends ICoreAction<R>, R> extends CoreAction<R> {
    /**
     * The wrapped action; subclasses reassign it to the replacing action just before running it.
     */
    T action;
    protected Object[] params;

    private final ArrayList<EventActionInfo<?>> before = new ArrayList<>();
    private final ArrayList<EventActionInfo<?>> after = new ArrayList<>();

    private T replaceAction;

    private final List<ActionListener<T>> listeners;

    public EventExtendedAction(T action, List<ActionListener<T>> actionListeners, Object... params) {
        // The wrapped action's context is read before any check, so a null action fails here with
        // a NullPointerException.
        super(action.getContext());
        if (actionListeners == null) {
            throw new IllegalArgumentException("Actionlisteners should not be null");
        }
        this.action = action;
        this.params = params;
        this.listeners = actionListeners;

        this.setMetaInfo(buildDescription());
    }

    private JSONObject buildDescription() {
        JSONObject description = new JSONObject();
        description.put("type", "EventExtendedAction");
        if (action != null) {
            description.put("action", action.getMetaInfo());
        }
        description.put("before", (Object) before);
        description.put("replace", replaceAction);
        description.put("after", (Object) after);
        return description;
    }

    @Override
    public R execute() throws Exception {
        R result = null;
        checkListeners();

        // Gives the wrapped action the same execution type as this wrapper's context, so it runs
        // in the mode the wrapper was scheduled with.
        this.action.getContext().setExecutionType(this.getContext().getExecutionType());

        return executeAction();
    }

    /**
     * Listeners are checked in list order and their infos are appended in that order; the lists
     * are never cleared, so each call adds to what earlier calls gathered.
     */
    private void checkListeners() {
        for (final ActionListener<T> listener : this.listeners) {
            if (listener.check(action)) {
                this.before.ensureCapacity(this.before.size() + listener.getBefore().size());
                listener.getBefore().forEach(this.before::add);

                if (listener.getReplace() != null) {
                    // Only one replacement is allowed across all matching listeners; a second one
                    // fails even if it names the same action.
                    if (this.replaceAction != null) {
                        throw new CoreRuntimeException("Can't register two actions to replace an action");
                    }

                    // The replacement is a Java action from the session component's factory, built
                    // with this wrapper's own parameters; an unknown name throws.
                    this.replaceAction = (T) ((Context) getContext()).getSession().getComponent().customActionFactory().createJavaAction(this.getContext(), listener.getReplace(), this.params).getOrElse(() -> {
                        throw new DravivoRuntimeException(String.format("Cannot find replace action with name '%s'", listener.getReplace()));
                    });
                }

                this.after.ensureCapacity(this.after.size() + listener.getAfter().size());
                listener.getAfter().forEach(this.after::add);
            }
        }
    }

    protected abstract R executeAction() throws CoreException, InterruptedException, ExecutionException;

    protected final List<EventActionInfo<?>> getBeforeActions() {
        return this.before;
    }

    protected final List<EventActionInfo<?>> getAfterActions() {
        return this.after;
    }

    protected final T getReplaceAction() {
        return this.replaceAction;
    }

    protected <U> UserAction<?> createEventAction(LocalComponent component, IContext context, final EventActionInfo<U> eventActionInfo, final Option<IDravivoObject> eventObject) {
        // A function info is wrapped so that the function receives the event object, or null when
        // there is none, and the action returns true, so such a before action never stops the main
        // action.
        if (eventActionInfo.representsFunction()) {
            return new UserAction<Boolean>(context) {
                @Override
                public Boolean executeAction() {
                    Consumer<IDravivoObject> functionToExecute = eventActionInfo.function();
                    if (eventObject.isDefined()) {
                        functionToExecute.accept(eventObject.get());
                    } else {
                        functionToExecute.accept(null);
                    }
                    return true;
                }
            };
        } else {
            return createEventAction(component, context, eventActionInfo.actionName, eventObject);
        }
    }

    protected UserAction<?> createEventAction(LocalComponent component, IContext context, String eventAction, Option<IDravivoObject> eventObject) {
        // A name that matches a microflow in the store takes precedence over a Java action with
        // the same name.
        if (component.store().getMicroflows().containsKey(eventAction)) {
            HashMap<String, IDravivoObject> inputParameters = new HashMap<>();
            if (eventObject.nonEmpty()) {
                // The event object is passed as the microflow's first input parameter, if it has one
                Iterator<String> parameterNames = component.core().getInputParameters(eventAction).keySet().iterator();
                // If the microflow has no input parameters, or there is no event object, the map
                // stays empty.
                if (parameterNames.hasNext()) {
                    inputParameters.put(parameterNames.next(), eventObject.get());
                }
            }

            return (UserAction<?>) component.microflowEngine().createMicroflow(context, eventAction, true, DravivoValue.asScalaMap(inputParameters));
        } else {
            // The Java action gets the event object as its only parameter, or no parameters when
            // there is none; a name the factory cannot resolve throws.
            return (UserAction<?>) component.customActionFactory().createJavaAction(context, eventAction, CollectionConverters.asJava(eventObject.toList()).toArray()).getOrElse(() -> {
                throw new DravivoRuntimeException(String.format("Cannot create event action for name '%s'", eventAction));
            });
        }
    }

}

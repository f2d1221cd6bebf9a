/*
 * Wraps a core action so that listeners can attach extra work to it. On execute, each listener
 * whose check accepts the wrapped action adds its before and after entries, and at most one may
 * name a replacement, which the session component's action factory builds with the same params.
 * The subclass's executeAction then reads these through the getters and decides how to run them.
 * createEventAction turns each entry into a runnable action: a consumer wrapper, a microflow or a
 * Java action.
 */
package com.dravivo.basis.actionmanagement;

import com.google.common.collect.Lists;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.ActionListener;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.actionmanagement.EventActionInfo;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import scala.collection.JavaConverters;
import scala.collection.Seq;

public abstract class EventExtendedAction<T extends CoreAction<R>, R> extends CoreAction<R> {

    T action;
    protected Object[] params;
    private final List<EventActionInfo> before = Lists.newArrayList();
    private final List<EventActionInfo> after = Lists.newArrayList();
    private T replaceAction;

    private final List<ActionListener<T>> listeners;


    public EventExtendedAction(final T action, final List<ActionListener<T>> listeners, final Object... params) {
        // super receives the wrapped action's context, so a null action fails here before the
        // listener check.
        super(action.getContext());
        if (listeners == null) {
            throw new IllegalArgumentException("Actionlisteners should not be null");
        }
        this.action = action;
        this.params = params;
        this.listeners = listeners;
        // This runs after the field initializers, so before and after are already empty lists.
        // replaceAction is still null because listeners are only consulted in execute.
        setMetaInfo(buildDescription());
    }

    private JSONObject buildDescription() {
        final JSONObject object = new JSONObject();
        object.put("type", "EventExtendedAction");
        if (this.action != null) {
            object.put("action", action.getMetaInfo());
        }
        object.put("before", (Object) before);
        object.put("replace", replaceAction);
        object.put("after", (Object) after);
        return object;
    }


    @Override
    public R execute() throws Exception {
        R result = null;
        checkListeners();

        // Copies the wrapper's execution type onto the wrapped action's context, so the wrapped
        // action runs the same way as the wrapper.
        action.getContext().setExecutionType(getContext().getExecutionType());

        return executeAction();
    }

    /**
     * Fills the shared fields in listener order: for matching listeners A then B, before holds A's
     * entries followed by B's. Nothing is cleared, so a second call appends the entries again and
     * throws if a replacing listener matches, because replaceAction is already set.
     */
    private void checkListeners() {
        for (final ActionListener<T> listener : listeners) {
            if (listener.check(action)) {
                before.addAll(listener.getBefore());
                if (listener.getReplace() != null) {
                    // The second matching listener that supplies a replacement aborts execution.
                    if (replaceAction != null) {
                        throw new CoreRuntimeException("Can't register two actions to replace an action");
                    }
                    if (replaceAction == null) { //TODO this is not thread safe.
                        replaceAction = (T) ((Context) this.getContext()).getSession().getComponent().actionFactory()
                                .createJavaAction(getContext(), listener.getReplace(), params);
                    }
                }
                after.addAll(listener.getAfter());
            }
        }
    }

    protected abstract R executeAction() throws CoreException, InterruptedException, ExecutionException;

    protected final List<EventActionInfo> getBeforeActions() {
        return before;
    }

    protected final List<EventActionInfo> getAfterActions() {
        return after;
    }

    protected final T getReplaceAction() {
        return replaceAction;
    }

    /**
     * A function entry becomes an inline action that feeds paramObjs to the entry's consumer and
     * always yields true. Any other entry is resolved by its action name.
     */
    protected UserAction<?> createEventAction(final LocalComponent component, final IContext context, final EventActionInfo<R> info, final Object... paramObjs) {
        if (info.representsFunction()) {
            return new UserAction<Boolean>(context) {
                @Override
                public Boolean executeAction() throws Exception {
                    final Consumer consumer = info.function();
                    final Class<?> returnType = info.getReturnType();
                    // With a collection return type, all params are bundled into one collection
                    // and the consumer is called once. Otherwise the consumer is called once per
                    // param.
                    if (isCollection(returnType)) {
                        processCollection(consumer, returnType, paramObjs);
                    } else {
                        processOtherCases(consumer, returnType, paramObjs);
                    }
                    return true;
                }
            };
        }
        return createEventAction(component, context, info.actionName, paramObjs);
    }


    protected UserAction<?> createEventAction(final LocalComponent component, final IContext context, final String actionName, final Object... paramObjs) {
        final UserAction<?> action;
        // A microflow registered under the name takes precedence over a Java action of the same
        // name.
        if (component.store().getMicroflows().containsKey(actionName)) {
            action = (UserAction<?>) component.microflowEngine().createMicroflow(context, actionName, false, paramObjs);
        } else {
            final Object[] args = getArgs(actionName, component, context, paramObjs);
            action = (UserAction<?>) component.actionFactory().createJavaAction(context, actionName, args);
        }
        return action;
    }

    private boolean isCollection(Class<?> type) {
        return Collection.class.isAssignableFrom(type) || Seq.class.isAssignableFrom(type);
    }


    /**
     * Seq is tested first, so a Scala Seq type gets an immutable Scala List. Example: params (a,
     * a, b) with a Set type give the consumer {a, b}, while a List type keeps all three. Other
     * Collection types, such as a Queue, are rejected.
     */
    private void processCollection(Consumer consumer, Class<?> type, Object... items) {
        final List<Object> intermediateCollection = Arrays.asList(items);
        final Object finalVal;
        if (Seq.class.isAssignableFrom(type)) {
            finalVal = JavaConverters.asScalaBuffer(intermediateCollection).toList();
        } else if (List.class.isAssignableFrom(type)) {
            finalVal = new ArrayList<>(intermediateCollection);
        } else if (Set.class.isAssignableFrom(type)) {
            finalVal = new HashSet<>(intermediateCollection);
        } else {
            throw new UnsupportedOperationException("Operation is currently supported only for Lists and Sets");
        }
        consumer.accept(finalVal);
    }

    private void processOtherCases(Consumer consumer, Class<?> type, Object... items) {
        // Each param is cast to the declared type, so a mismatched param throws
        // ClassCastException. With no params the consumer is never called.
        Arrays.stream(items).forEach(obj -> consumer.accept(type.cast(obj)));
    }


    private Object[] getArgs(final String actionName, final LocalComponent component, final IContext context, final Object[] paramObjs) {
        // Only a single param is forwarded. With zero, two or more params the Java action gets
        // just component and context, so for (x, y) both values are dropped.
        return (paramObjs.length == 1) ? getConstructorArgs(actionName, component, context, paramObjs) : new Object[]{component, context};
    }

    private Object[] getConstructorArgs(final String actionName, final LocalComponent component, final IContext context, final Object[] paramObjs) {
        if (component.actionRegistry().isUserActionRegistered(actionName)) {
            // The argument shape comes from the parameter count of the first public constructor of
            // the registered class. Two parameters give (context, param); any other count gives
            // (component, context, param). Unregistered names always get the three-argument form.
            if (component.actionRegistry().getUserActionClass(actionName).getConstructors()[0].getParameterCount() == 2) {
                return new Object[]{context, paramObjs[0]};
            } else {
                return new Object[]{component, context, paramObjs[0]};
            }

        } else {
            return new Object[]{component, context, paramObjs[0]};
        }
    }


}

package com.dravivo.basis.actionmanagement;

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

import java.lang.reflect.Constructor;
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

/**
 * Base class for actions which are extended with before and after actions, as specified by an ActionListener
 *
 * @param <T> the parent action which is getting extended
 */
public abstract class EventExtendedAction<T extends CoreAction<R>, R> extends CoreAction<R>  {

	/**
	 * The action which will get executed
	 */
	T action;
	
	/**
	 * The parameters to pass to any extraneous actions
	 */
	protected Object[] params;
	
	/**
	 * Holds the actions which need to be executed before the main action
	 */
	private final ArrayList<EventActionInfo<?>> before = new ArrayList<EventActionInfo<?>>();
	
	/**
	 * Holds the actions which need to be executed after the main action
	 */
	private final ArrayList<EventActionInfo<?>> after = new ArrayList<EventActionInfo<?>>();
	
	/**
	 * Holds the action which should replace the main action
	 */
	private T replaceAction;
	
	/**
	 * List with listeners which need checks for which kind of actions they should trigger for
	 */
	private final List<ActionListener<T>> listeners;
	
	/**
	 * Listeners must not be null; an empty list is fine and leaves the action unchanged. The
	 * metainfo is built now, so it records before, replace and after while they are still empty
	 * and unset.
	 */
	public EventExtendedAction(T action, List<ActionListener<T>> listeners, Object... params){
		super(action.getContext());
		if(listeners == null) throw new IllegalArgumentException("Actionlisteners should not be null");
		this.action = action;
		this.params = params;
		this.listeners = listeners;
		this.setMetaInfo(buildDescription());
	}
	
	/**
	 * Builds metainfo description
	 * @return metainfo JSONObject
	 */
	private JSONObject buildDescription() {
		JSONObject object = new JSONObject();
		object.put("type", "EventExtendedAction");
		if(action!=null) object.put("action", action.getMetaInfo());
		object.put("before",(Object)before);
		object.put("replace", replaceAction);
		object.put("after", (Object)after);
		return object;
	}

	/**
	 * Listeners are matched on each call, so a second call adds their before and after actions to
	 * the lists again. The wrapped action takes this wrapper's execution type before it runs.
	 */
	public R execute() throws Exception {
		R result = null;
		checkListeners();
		action.getContext().setExecutionType(this.getContext().getExecutionType());
		result = executeAction();
		
		return result;
	}

	/**
	 * Loops over all listeners to determine if the listener should be matched and accordingly add any before,
	 * after or replace actions
	 */
	private void checkListeners() {
		// Actions are added in listener order, and within each listener in its own order, so
		// earlier listeners' before and after actions run first.
		for(ActionListener<T> listener : listeners){
			if(listener.check(action)){
				before.ensureCapacity(before.size() + listener.getBefore().size());
				listener.getBefore().forEach(before::add);				
				if(listener.getReplace() != null){
                    // Only one matching listener may give a replace action; a second throws before
                    // anything runs.
                    if(this.replaceAction != null) {
                        throw new CoreRuntimeException("Can't register two actions to replace an action");
                    }

					// The replace action is built with the same params as this wrapper, and the
					// cast to T is not checked here.
					if(replaceAction == null) replaceAction = (T) ((Context)this.getContext()).getSession().getComponent().actionFactory().createJavaAction(this.getContext(), listener.getReplace(), params);
				}
				
				after.ensureCapacity(after.size() + listener.getAfter().size());
				listener.getAfter().forEach(after::add);
			}
		}
	}
	
	protected abstract R executeAction() throws CoreException, InterruptedException, ExecutionException;

	protected final List<EventActionInfo<?>> getBeforeActions() {
		return before;
	}

	protected final List<EventActionInfo<?>> getAfterActions() {
		return after;
	}

	protected final T getReplaceAction() {
		return replaceAction;
	}
	
	/**
	 * A function-backed event is wrapped in an action that always returns true, so it can never
	 * stop the main action. Otherwise the name is looked up as a microflow or Java action.
	 */
	protected <U> UserAction<?> createEventAction(LocalComponent component, IContext context, EventActionInfo<U> eventActionInfo, Object... paramObjs) {
		if (eventActionInfo.representsFunction()) {
			return new UserAction<Boolean>(context) {
				public Boolean executeAction() {
					Consumer<U> function = eventActionInfo.function();
					Class<U> returnType = eventActionInfo.getReturnType();
					
					// Collection-typed functions take all params at once as one collection. Others
					// are called once for each param, cast to the declared type.
					if (isCollection(returnType)) {
						processCollection(function, returnType, paramObjs);
					} else {
						processOtherCases(function, returnType, paramObjs);						
					}
					
					return true;
				}
			};
		} else {
			return createEventAction(component, context, eventActionInfo.actionName, paramObjs);
		}
	}

	protected UserAction<?> createEventAction(LocalComponent component, IContext context,  String actionName, Object... params) {
		UserAction<?> microflowAction;
		
		// Microflow names take precedence; a name that is also a Java action resolves to the
		// microflow.
		if(component.store().getMicroflows().containsKey(actionName)){
			microflowAction = (UserAction<?>)component.microflowEngine().createMicroflow(context, actionName, false, params);
		} else {
			Object[] args = getArgs(actionName, component, context, params);
			microflowAction = component.actionFactory().createJavaAction(context, actionName, args);
		}
		return microflowAction;
	}
	
	private boolean isCollection(Class<?> clazz) {
        return Collection.class.isAssignableFrom(clazz) || Seq.class.isAssignableFrom(clazz);
    }
	
	@SuppressWarnings("unchecked")
	private <U> void processCollection(Consumer<U> function, Class<U> returnType, Object... params) {
		U argument;
		List<?> elements = Arrays.asList(params);
		
		// Seq is checked first, so a Scala sequence type gets an immutable Scala list rather than
		// a Java list.
		if (Seq.class.isAssignableFrom(returnType)) {
			argument = (U) JavaConverters.asScalaBuffer(elements).toList();
		} else if(List.class.isAssignableFrom(returnType)) {
			argument = (U) new ArrayList<>(elements);
		} else if (Set.class.isAssignableFrom(returnType)) {
			// A HashSet drops duplicate params and keeps no order, for example three params with
			// two equal become a set of two.
			argument = (U) new HashSet<>(elements);
		} else {
			// Collection types other than List, Set or Seq are refused here, even though
			// isCollection accepts them.
			throw new UnsupportedOperationException("Operation is currently supported only for Lists and Sets");
		}
		
		function.accept(argument);
    }
	
	private <U> void processOtherCases(Consumer<U> function, Class<U> returnType, Object... params) {
		Arrays.stream(params).forEach(item -> function.accept(returnType.cast(item)));
	}
	
	/**
	 * This method will determine the arguments which will be passed to the constructor of the JavaAction
	 * 
	 * <ol>
	 * 	<li>If exactly one parameter is given, the arguments are determined by the registered action's constructor
	 *	<li>Otherwise the arguments are (component, context)
	 * </ol>
	 * 
	 * @param actionName
	 * @param component
	 * @param context
	 * @param params
	 * @return the Object array with arguments
	 */
	private Object[] getArgs(String actionName, LocalComponent component, IContext context, Object[] params) {
	    // Only a single param is passed on to the constructor. With zero or several params the
	    // action gets just (component, context) and the params are dropped.
	    if (params.length == 1) {
	        return getConstructorArgs(actionName, component, context, params);
	    }
	    return new Object[] {component, context};
    }

	/**
	 * This method will determine the arguments which will be passed to the constructor of the JavaAction
	 * 
	 * <ol>
	 * 	<li>If the existing action in the registry has a constructor with 2 parameters, return arguments (context, overridden parameter)
	 *	<li>Otherwise return arguments (component, context, overridden parameter)
	 * </ol>
	 * 
	 * @param actionName
	 * @param component
	 * @param context
	 * @param params
	 * @return the Object array with arguments
	 */
	private Object[] getConstructorArgs(String actionName, LocalComponent component, IContext context, Object[] params) {
	    if (component.actionRegistry().isUserActionRegistered(actionName)) {
	        // Only the first public constructor is checked, and the order getConstructors returns
	        // is not defined. A class with several constructors may get the wrong argument shape.
	        Constructor<?> constructor = component.actionRegistry().getUserActionClass(actionName).getConstructors()[0];
	        int parameterCount = constructor.getParameterCount();
	        if (parameterCount == 2) {
	            return new Object[] {context, params[0]};
	        } else {
	            return new Object[] {component, context, params[0]};
	        }
	    } else {
	        return new Object[] {component, context, params[0]};
	    }
	}
}

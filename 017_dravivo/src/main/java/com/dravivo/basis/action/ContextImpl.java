/*
 * Holds per-request execution state for actions. Session, transaction, feedback, validation,
 * variables and data live in a RequestScope made in the constructor; the action stack, current
 * identifier, context objects, sudo flag, execution metadata and runtime request/response sit on
 * the instance. Transaction and marking calls forward straight to the scope. The three clone
 * methods copy the scope reference, so clones share transactions and feedback with their source;
 * the current identifier is copied, and only async clones get their own action stack.
 */
package com.dravivo.basis.action;

import com.google.common.collect.Lists;
import com.dravivo.basis.action.user.commithandling.AutoCommitAdministration;
import com.dravivo.basis.session.Session;
import com.dravivo.basis.state.ClientState;
import com.dravivo.basis.state.RequestState;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.UUID;

import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * The core implementation of {@link IContext}
 *
 */
public class ContextImpl implements Context {
	/**
	 * Every clone copies this reference, so all copies made from one constructor call share one
	 * scope.
	 */
	private final RequestScope requestScope;

	private IDravivoIdentifier currentIdentifier;
	/**
	 * Holds unwrapped actions; clone shares this same Stack object, so only createAsyncActionClone
	 * gives a copy a separate stack.
	 */
	private Stack<CoreAction<?>> actionStack = new Stack<CoreAction<?>>();
	/**
	 * The getter returns this list itself, so changes made by callers show through.
	 */
	private List<IDravivoIdentifier> contextObjects = Lists.newArrayList();
	/**
	 * Set at construction and turned on only in the copy made by createSudoClone; there is no
	 * setter.
	 */
	private boolean sudo;
	private String executionId = null;
	private Thread executionThread;
	private ExecutionType executionType;
	private IMxRuntimeResponse runtimeResponse;
	private IMxRuntimeRequest runtimeRequest;

	public ContextImpl(Session session) {
		this(session, false);
	}

	public ContextImpl(Session session, boolean sudo) {
		this(session, sudo, ExecutionType.UNKNOWN);
	}

	/**
	 * Each constructor call starts a new RequestScope for the session; the shorter constructors
	 * default to non-sudo and UNKNOWN.
	 */
	public ContextImpl(Session session, boolean isSudo, ExecutionType executionType) {
		this.requestScope = new RequestScope(session);
		this.executionType = executionType;
		this.sudo = isSudo;
	}

	@Override
	public ExecutionType getExecutionType() {
		return executionType;
	}

	@Override
	@Deprecated
	public void setExecutionType(ExecutionType executionType) {
		// Only a switch to UNKNOWN is refused, and only once the scope has state; any other type
		// can be set at any time.
		if (executionType == ExecutionType.UNKNOWN && requestScope.hasState()) {
			throw new IllegalStateException(
					"Execution type cannot be changed after state has been initialized.");
		}
		this.executionType = executionType;
	}

	@Override
	public RequestState internalState() {
		return requestScope.internalState();
	}

	@Override
	public AutoCommitAdministration autoCommitAdministration() {
		return getSession().autoCommitAdministration(this);
	}

	@Override
	public ClientState state() {
		return requestScope.state();
	}

	@Override
	public final Stack<CoreAction<?>> getActionStack() {
		// Stack.clone is shallow, so callers can't push or pop the live stack but still get the
		// same action objects.
		return (Stack<CoreAction<?>>) actionStack.clone();
	}

	/**
	 * Returns the meta info of every action on the action stack, one per line.
	 */
	@Override
	public final String getActionStackMetaInfoAsString() {
		StringBuilder builder = new StringBuilder();
		// Stack iterates from bottom to top; after pushing A then B, A's meta info is on the first
		// line.
		for (CoreAction<?> coreAction : actionStack) {
			builder.append(coreAction.getMetaInfo().toString()).append("\n");
		}
		return builder.toString();
	}

	@Override
	public final void pushOnStack(CoreAction<?> action) {
		// Stores the unwrapped action, so the stack copy and the meta-info string report the inner
		// action.
		actionStack.push(action.getUnwrappedAction());
	}

	@Override
	public final void popFromStack() {
		actionStack.pop();
	}

	/**
	 * Starts a new, empty action stack for an asynchronous action.
	 */
	private void resetActionStackForAsyncAction() {
		// Used only by createAsyncActionClone to detach the copy from the stack it shares with its
		// source.
		actionStack = new Stack<CoreAction<?>>();
	}

	public Map<String, Object> getVariables() {
		return requestScope.variablesMap();
	}

	@Override
	public String getExecutionId() {
		return executionId;
	}

	@Override
	@Deprecated
	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	@Override
	public IDravivoIdentifier getCurrentIdentifier() {
		return currentIdentifier;
	}

	@Override
	public final void setCurrentIdentifier(IDravivoIdentifier currentIdentifier) {
		this.currentIdentifier = currentIdentifier;
	}

	@Override
	public boolean isSudo() {
		return sudo;
	}

	public final List<IDravivoIdentifier> getContextObjects() {
		return contextObjects;
	}

	@Override
	public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
		// A null list and a list holding a null element are both rejected; the list is then kept
		// as given, not copied.
		if (contextObjects == null)
			throw new IllegalArgumentException("Context objects should not be null");

		if (contextObjects.contains(null))
			throw new IllegalArgumentException("The list with context objects you try to add must not contain NULL values");

		this.contextObjects = contextObjects;
	}

	@Override
	public Session getSession() {
		return requestScope.session();
	}

	@Override
	public IDravivoObject getCurrentUserObject() {
		return requestScope.getCurrentUserObject(this);
	}

	@Override
	public Thread getExecutionThread() {
		return executionThread;
	}

	@Override
	public void setExecutionThread(Thread currentThread) {
		this.executionThread = currentThread;
	}

	@Override
	public long getRequestStartTime() {
		return requestScope.requestStartTime();
	}

	public final UUID getTransactionId() {
		return requestScope.getTransactionId();
	}

	@Override
	public boolean isInTransaction() {
		return requestScope.isInTransaction();
	}

	@Override
	public void startTransaction() {
		requestScope.startTransaction();
	}

	@Override
	public void rollbackTransAction() {
		requestScope.rollbackTransaction();
	}

	@Override
	public void endTransaction() {
		requestScope.endTransaction();
	}

	@Override
	public void markAsCommitted(Seq<IDravivoObject> dravivoObjects) {
		requestScope.markAsCommitted(dravivoObjects);
	}

	@Override
	public void markAsDeleted(Seq<IDravivoObject> dravivoObjects) {
		requestScope.markAsDeleted(dravivoObjects);
	}

	@Override
	public void markAsRollbacked(Seq<IDravivoObject> dravivoObjects) {
		requestScope.markAsRollbacked(dravivoObjects);
	}

	public void addFeedback(IFeedback feedback) {
		// Feedback from a system session is dropped. The add goes through a Java view of the
		// scope's Scala buffer, so it writes into that buffer.
		if (!getSession().isSystemSession()) {
			getFeedbackList().add(feedback);
		}
	}

	@Override
	public Collection<IFeedback> getFeedbackList() {
		// bufferAsJavaList wraps the buffer as a live view rather than making a copy.
		return JavaConverters.bufferAsJavaList(requestScope.feedbackList());
	}

	@Override
	public void addDataValidation(DataValidationInfo feedback) {
		requestScope.addDataValidation(feedback);
	}

	@Override
	public Collection<DataValidationInfo> getDataValidationList() {
		return requestScope.getDataValidationList();
	}

	/*
	 * Shallow copy of the context; only the current identifier is cloned, so each
	 * copy gets its own identifier while sharing the rest of the state.
	 */
	@Override
	public ContextImpl clone() {
		try {
			ContextImpl context = (ContextImpl) super.clone();
			// Without this check, cloning a context that has no identifier would throw
			// NullPointerException.
			if (context.currentIdentifier != null) {
				context.currentIdentifier = (IDravivoIdentifier) currentIdentifier.clone();
			}
			return context;
		} catch (CloneNotSupportedException e) {
			// Context extends Cloneable, so Object.clone succeeds and this branch only satisfies
			// the checked exception.
			throw new CoreRuntimeException("Failed to clone Context and/or the Context actionList", e);
		}
	}

	@Override
	public IContext createClone() {
		return clone();
	}

	@Override
	public Context createSudoClone() {
		ContextImpl contextClone = clone();
		// Only the copy becomes sudo; the original keeps its flag while sharing the same
		// RequestScope and action stack.
		contextClone.sudo = true;
		return contextClone;
	}

	@Override
	public void setRuntimeRequest(IMxRuntimeRequest runtimeRequest) {
		this.runtimeRequest = runtimeRequest;
	}

	@Override
	public void setRuntimeResponse(IMxRuntimeResponse runtimeResponse) {
		this.runtimeResponse = runtimeResponse;
	}

	public Optional<IMxRuntimeRequest> getRuntimeRequest() {
		// Empty until setRuntimeRequest is given a non-null value.
		return Optional.ofNullable(runtimeRequest);
	}

	public Optional<IMxRuntimeResponse> getRuntimeResponse() {
		return Optional.ofNullable(runtimeResponse);
	}

	@Override
	public Context createAsyncActionClone() {
		ContextImpl contextClone = clone();
		// Resetting after the clone keeps the async action from pushing onto the stack it would
		// otherwise share with its source.
		contextClone.executionType = ExecutionType.CLIENT_ASYNC;
		contextClone.resetActionStackForAsyncAction();
		return contextClone;
	}

	public Map<String, Object> getData() {
		return requestScope.data();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null identifier the result is 31 * 31 + the session's hash, that is 961 + the
		// session hash.
		result = prime * result + ((currentIdentifier == null) ? 0 : currentIdentifier.hashCode());
		result = prime * result + getSession().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ContextImpl)) {
			return false;
		}
		ContextImpl other = (ContextImpl) obj;
		if (currentIdentifier == null) {
			if (other.currentIdentifier != null) {
				return false;
			}
		} else if (!currentIdentifier.equals(other.currentIdentifier)) {
			return false;
		}
		// Sudo flag, action stack and execution data are not compared, only the identifier and the
		// session check.
		return requestScope.isInSameSession(other.requestScope);
	}

	@Override
	public String toString() {
		// Only the session is printed, so contexts with different identifiers print alike.
		return new StringBuilder("Context::[").append(getSession()).append("]").toString();
	}
}

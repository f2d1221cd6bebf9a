/*
 * Holds the per-request execution context. Request-wide state (session, variables, transactions,
 * data validations) is delegated to a RequestScope, while this object keeps the action stack,
 * current identifier, context objects, the sudo and materializer flags, execution id, thread and
 * type, and the runtime request and response. Clones are shallow: they share the RequestScope,
 * configuration, context objects list, context id and, except for async clones, the action stack,
 * and only the current identifier is copied. So a transaction or variable set through a clone is
 * seen by the original. Equality depends only on the current identifier and the session.
 */
package com.dravivo.basis.action;

import com.google.common.collect.Lists;
import com.dravivo.basis.action.user.commithandling.AutoCommitAdministration;
import com.dravivo.basis.session.Session;
import com.dravivo.basis.state.RequestState;
import com.dravivo.basis.state.RuntimeState;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.UUID;

import scala.Option;
import scala.collection.immutable.Seq;

public class ContextImpl implements Context, Cloneable {

  /**
   * This scope is shared by every clone of this context, because clone copies the reference.
   */
  private final RequestScope requestScope;
  private final Configuration configuration;

  private IDravivoIdentifier currentIdentifier;
  /**
   * Clones share this same Stack instance, so a push on a clone shows on the original, unless
   * createAsyncActionClone swaps in a new stack.
   */
  private Stack<ICoreAction<?>> actionStack = new Stack<>();
  private List<IDravivoIdentifier> contextObjects = Lists.newArrayList();
  private boolean sudo;
  private boolean materializer;
  private String executionId = null;
  private Thread executionThread;
  private ExecutionType executionType;
  private IMxRuntimeResponse runtimeResponse;
  private IMxRuntimeRequest runtimeRequest;
  /**
   * The id is set once per construction, and super.clone copies it, so all clones of a context
   * report the same id.
   */
  private final UUID contextId = UUID.randomUUID();

  public ContextImpl(Session session, Configuration configuration) {
    this(session, configuration, false);
  }

  public ContextImpl(Session session, Configuration configuration, boolean sudo) {
    this(session, configuration, sudo, ExecutionType.UNKNOWN);
  }

  public ContextImpl(
    Session session,
    Configuration configuration,
    boolean sudo,
    ExecutionType executionType
  ) {
    this.requestScope = new RequestScope(session);
    this.configuration = configuration;
    this.executionType = executionType;
    this.sudo = sudo;
  }

  @Override
  public ExecutionType getExecutionType() {
    return executionType;
  }

  /**
   * Sets the execution type; resetting it to UNKNOWN is refused once state has been initialized
   */
  @Override
  @Deprecated
  public void setExecutionType(ExecutionType executionType) {
    // Only a reset to UNKNOWN is refused once the request scope reports state; any other type can
    // still be set at any time.
    if (executionType == ExecutionType.UNKNOWN && requestScope.hasState()) {
      throw new IllegalStateException("Execution type cannot be changed after state has been initialized.");
    }
    this.executionType = executionType;
  }

  @Override
  public RequestState internalState() {
    return requestScope.internalState();
  }
  
  @Override
  public RuntimeState runtimeState() {
    return requestScope.runtimeState();
  }

  @Override
  public AutoCommitAdministration autoCommitAdministration() {
    return requestScope.autoCommitAdministration(this);
  }

  /**
   * @returns a clone of the contents of the actionStack
   */
  @Override
  public final Stack<ICoreAction<?>> getActionStack() {
    // Returns a shallow copy, so callers such as the current-executions report cannot change this
    // stack, though the action objects inside are shared.
    return (Stack<ICoreAction<?>>) actionStack.clone();
  }

  /**
   * Pushes a new action onto the stack
   *
   * @param action the action to push onto the stack
   */
  @Override
  public final void pushOnStack(ICoreAction<?> action) {
    actionStack.push(action);
  }

  /**
   * Removes the top ICoreAction from the stack
   */
  @Override
  public final void popFromStack() {
    // Popping an empty stack throws EmptyStackException, so every pop must match an earlier push.
    actionStack.pop();
  }

  private void resetActionStackForAsyncAction() {
    // The field gets a new Stack instead of the old one being cleared, so the context this was
    // cloned from keeps its stack.
    this.actionStack = new Stack<>();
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

  @Override
  public boolean isMaterializer() {
    return materializer;
  }

  public final List<IDravivoIdentifier> getContextObjects() {
    // Returns the live list with no copy, so changes made through it skip the null checks in
    // setContextObjects.
    return contextObjects;
  }

  @Override
  public final void setContextObjects(List<IDravivoIdentifier> contextObjects) {
    if (contextObjects == null) {
      throw new IllegalArgumentException("Context objects should not be null");
    }

    if (contextObjects.contains(null)) {
      throw new IllegalArgumentException(
        "The list with context objects you try to add must not contain NULL values"
      );
    }

    // The list is kept by reference, so nulls the caller adds to it later are not checked.
    this.contextObjects = contextObjects;
  }

  @Override
  public Session getSession() {
    return requestScope.session();
  }

  @Override
  public Option<IDravivoObject> getCurrentUserObjectOpt() {
    return requestScope.getCurrentUserObject(this);
  }

  @Override
  public void registerTransactionListener(TransactionListener listener) {
    requestScope.registerTransactionListener(listener);
  }

  @Override
  public Thread getExecutionThread() {
    return executionThread;
  }

  @Override
  public void setExecutionThread(Thread executionThread) {
    this.executionThread = executionThread;
  }

  @Override
  public long getRequestStartTime() {
    return requestScope.requestStartTime();
  }

  @Override
  public final UUID getTransactionId() {
    return this.requestScope.getTransactionId();
  }

  @Override
  public boolean isInTransaction() {
    return this.requestScope.isInTransaction();
  }

  @Override
  public void startTransaction() {
    this.requestScope.startTransaction();
  }

  @Override
  public void rollbackTransAction() {
    this.requestScope.rollbackTransaction();
  }

  @Override
  public void endTransaction() {
    this.requestScope.endTransaction();
  }

  @Override
  public void markAsCommitted(Seq<IDravivoObject> bunch) {
    this.requestScope.markAsCommitted(bunch);
  }

  @Override
  public void markAsDeleted(Seq<IDravivoObject> objects) {
    this.requestScope.markAsDeleted(objects);
  }

  @Override
  public void markAsRollbacked(Seq<IDravivoObject> objects) {
    this.requestScope.markAsRollbacked(objects);
  }

  /**
   * Adds a validation event to the cached list
   */
  public void addDataValidation(DataValidationInfo info) {
    this.requestScope.addDataValidation(info);
  }

  /**
   * @returns the list of validation events for evaluation
   */
  @Override
  public Collection<DataValidationInfo> getDataValidationList() {
    return this.requestScope.getDataValidationList();
  }

  /**
   * Copies the current context, with its own copy of the current identifier
   */
  @Override
  public ContextImpl clone() {
    try {
      // super.clone copies every field by reference, which is why the scope, stack and lists end
      // up shared.
      ContextImpl clone = (ContextImpl) super.clone();
      if (clone.currentIdentifier != null) {
        // The current identifier is the only field deep-copied, so changing it on the clone does
        // not touch the original.
        clone.currentIdentifier = (IDravivoIdentifier) this.currentIdentifier.clone();
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new CoreRuntimeException(
        "Failed to clone Context and/or the Context actionList",
        e
      );
    }
  }

  @Override
  public IContext createClone() {
    return clone();
  }

  @Override
  public Context createSudoClone() {
    ContextImpl ctx = this.clone();
    // The flag is set only on the clone, and the original's flag stays as it was.
    ctx.sudo = true;
    return ctx;
  }

  @Override
  public Context createMaterializerClone() {
    ContextImpl ctx = this.clone();
    ctx.materializer = true;
    return ctx;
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
    return Optional.ofNullable(this.runtimeRequest);
  }

  public Optional<IMxRuntimeResponse> getRuntimeResponse() {
    return Optional.ofNullable(this.runtimeResponse);
  }

  /**
   * Resets the actionStack and sets the execution type to asynchronous style execution
   */
  @Override
  public Context createAsyncActionClone() {
    ContextImpl clone = this.clone();
    // An async clone is always CLIENT_ASYNC, whatever the source type, and gets an empty stack so
    // its actions stay apart from the caller's, yet it still shares the request scope.
    clone.executionType = ExecutionType.CLIENT_ASYNC;
    clone.resetActionStackForAsyncAction();
    return clone;
  }

  public Map<String, Object> getData() {
    return requestScope.data();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result =
      prime * result + ((currentIdentifier == null) ? 0 : currentIdentifier.hashCode());
    result = prime * result + ((getSession().getId() == null) ? 0 : getSession().getId().hashCode());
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
      if (other.currentIdentifier != null)
        return false;
    }
    else if (!currentIdentifier.equals(other.currentIdentifier)) {
      return false;
    }

    // With matching identifiers, the contexts count as equal only when RequestScope says both
    // scopes are in the same session.
    return requestScope.isInSameSession(other.requestScope);
  }

  @Override
  public String toString() {
    return "Context::[" + getSession() + "]";
  }

  @Override
  public Configuration getSystemConfiguration() {
    return this.configuration;
  }

  @Override
  public UUID getContextId() {
    return contextId;
  }
}

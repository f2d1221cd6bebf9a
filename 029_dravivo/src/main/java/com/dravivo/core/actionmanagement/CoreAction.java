/*
 * Base class for runtime actions: a subclass supplies execute, and every getter and setter
 * forwards to a CoreActionHandler. That handler is created once per instance from the
 * constructor's context. call hands the action itself to that handler and returns what the handler
 * returns, so state set through the setters lives in the handler, not in fields of this class.
 * toString also forwards, so an action prints as its handler does.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.core.actionmanagement.internal.ActionHandler;
import com.dravivo.core.actionmanagement.internal.CoreActionHandler;
import com.dravivo.core.actionmanagement.internal.InternalCoreAction;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import java.util.List;

/**
 * An action run by the action manager. Its state (context, name, meta info, event objects, result
 * state, exception, lock) lives in the handler that the runtime's HandlerFactory creates.
 */
public abstract class CoreAction<R> implements InternalCoreAction<R>, ICoreAction<R> {
  private final CoreActionHandler handler;

  public CoreAction(IContext context) {
    // The handler field is final, so setContext changes the context held by this one handler
    // rather than swapping the handler.
    this.handler = ActionHandler.createHandler(context);
  }

  public abstract R execute() throws Exception;

  /**
   * Delegates to handler.call(this) instead of invoking execute directly, so the returned R is
   * whatever the handler yields.
   */
  public R call() { return handler.call(this); }

  /**
   * Does nothing by default; subclasses override it to add their own behaviour.
   */
  public void handleConcurrentExecution() {}

  public IContext getContext() { return handler.getContext(); }

  public void setContext(IContext context) { handler.setContext(context); }

  public String getActionName() { return handler.getActionName(); }

  public void setActionName(String actionName) { handler.setActionName(actionName); }

  public JSONObject getMetaInfo() { return handler.getMetaInfo(); }

  public void setMetaInfo(JSONObject metaInfo) { handler.setMetaInfo(metaInfo); }

  public List<IDravivoObject> getEventObjects() { return handler.getEventObjects(); }

  public void setEventObjects(List<IDravivoObject> eventObjects) { handler.setEventObjects(eventObjects); }

  public ActionState getState() { return handler.getState(); }

  public void setState(ActionState state) { handler.setState(state); }

  public Exception getException() { return handler.getException(); }

  public void setException(Exception exception) { handler.setException(exception); }

  /**
   * The Boolean is boxed, so a null value reaches the handler unchanged.
   */
  public void setAllowsConcurrentExecution(Boolean enabled) { handler.setAllowsConcurrentExecution(enabled); }

  public IContext getClonedContext(IDravivoIdentifier currentIdentifier, List<IDravivoIdentifier> constraints) {
    return handler.getClonedContext(currentIdentifier, constraints);
  }

  @Override
  public String toString() { return handler.toString(); }
}

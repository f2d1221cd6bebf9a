/*
 * Lists the runtime's current executions as a JSON object keyed by execution id, and refuses
 * unless the runtime has reached RUNNING. Each context entry holds the user, elapsed time,
 * execution type and action stack.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ICoreAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.Reference;
import java.util.List;
import java.util.Objects;

public class GetCurrentExecutions extends RuntimeAdminAction {

  public GetCurrentExecutions(MxRuntime runtime) {
    super("get_current_runtime_requests", runtime);
  }

  @Override
  public JSONObject call(JSONObject params) throws AdminException, JSONException {
    if (runtime.getStatus().ordinal() < IMxRuntime.RuntimeState.RUNNING.ordinal()) {
      // The error code 2 is the same value used as the invalid-state code by the other admin
      // actions.
      throw new AdminException("Invalid runtime state '" + runtime.getStatus() + "', try starting first.", 2);
    }

    JSONObject executions = new JSONObject();
    // Each execution is held through a Reference whose context may already have been cleared.
    // Those come back null from get and are dropped.
    runtime.getCurrentExecutions().stream()
      .map(Reference::get)
      .filter(Objects::nonNull)
      // Only report executions which are 'notified' through execution id's
      .filter(c -> c.getExecutionId() != null)
      .forEach(c -> this.processContext(c, executions));
    return executions;
  }

  private void processContext(IContext context, JSONObject currentExecutions) {

    JSONObject contextObject = new JSONObject();
    String userName = context.getSession().getUserName();
    // System sessions are reported as "System" instead of by their user name.
    contextObject.put("user", context.getSession().isSystemSession() ? "System" : userName);

    // This is the time in milliseconds since the request started, measured at the moment of
    // reporting.
    long requestDuration = System.currentTimeMillis() - context.getRequestStartTime();
    contextObject.put("request_duration", requestDuration);

    contextObject.put("type", context.getExecutionType());

    JSONArray actionStackInformation = new JSONArray();
    final List<ICoreAction<?>> actionStack = context.getActionStack();
    // The loop walks from the top of the stack down, so for a stack A, B, C with C pushed last the
    // array reads C, B, A.
    for (int actionIndex = actionStack.size() - 1; actionIndex >= 0; actionIndex--) {
      actionStackInformation.put(getActionDescription(actionStack.get(actionIndex)));
    }
    contextObject.put("action_stack", actionStackInformation);

    // Contexts sharing an execution id overwrite each other, and the last one processed wins.
    currentExecutions.put(context.getExecutionId(), contextObject);
  }

  private JSONObject getActionDescription(ICoreAction<?> action) {
    // A null stack entry is shown as an empty JSON object instead of failing.
    return action == null ? new JSONObject() : action.getMetaInfo();
  }
}

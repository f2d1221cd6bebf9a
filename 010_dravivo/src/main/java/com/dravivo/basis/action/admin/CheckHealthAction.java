/*
 * Reports application health by running the configured health check microflow in a system context.
 * The check is only allowed while the runtime is RUNNING. The result is "unknown" when no
 * microflow is set, "healthy" for an empty result, and "sick" plus a diagnosis otherwise.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.shared.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckHealthAction extends RuntimeAdminAction {

  /**
   * This is the error code given to AdminException when the runtime is not running.
   */
  private static final int INVALID_STATE = 2;
  private final LocalComponent component;

  public CheckHealthAction(LocalComponent component, MxRuntime runtime) {
    super("check_health", runtime);
    this.component = component;
  }

  @Override
  public JSONObject call(JSONObject params) throws AdminException, JSONException {
    // Only exactly RUNNING is accepted, and every other state is refused.
    if (runtime.getStatus() != IMxRuntime.RuntimeState.RUNNING) {
      throw new AdminException(
        "Runtime should have state running, before health check can be executed.",
        INVALID_STATE
      );
    }
    final String healthCheckMicroflow = component.store().getSettings().getModelSettings().getHealthCheckMicroflow();
    JSONObject result = new JSONObject();
    // An empty or missing microflow name skips execution and reports "unknown".
    if (!StringUtils.isEmpty(healthCheckMicroflow)) {
      try {
        Context systemContext = component.core().createSystemContext();
        // The microflow result is cast to String, so a non-string result throws
        // ClassCastException, which the catch below reports as sick.
        String diagnosis = (String) component.core().microflowCall(healthCheckMicroflow).execute(systemContext);
        // Both a null and an empty diagnosis count as healthy.
        if (StringUtils.isEmpty(diagnosis)) {
          result.put("health", "healthy");
        }
        else {
          result.put("health", "sick");
          result.put("diagnosis", diagnosis);
        }
      }
      catch (Exception e) {
        // Any exception is turned into a sick report rather than being rethrown. Each cause's
        // message is appended in order, for example a message "A" with a cause "B" gives
        // "...Message: A, caused by: B".
        StringBuilder message = new StringBuilder(
          "Exception occurred during health microflow execution. Message: "
        ).append(e.getMessage());
        Throwable cause = e.getCause();
        while (cause != null) {
          message.append(", caused by: ").append(cause.getMessage());
          cause = cause.getCause();
        }
        result.put("health", "sick");
        result.put("diagnosis", message.toString());
      }
    }
    else
      result.put("health", "unknown");
    return result;
  }
}

/*
 * Lists in-flight requests for "get_current_runtime_requests" once the runtime is RUNNING or
 * later, keyed by execution id. Each entry gives the user, elapsed milliseconds, execution type
 * and action stack.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.actionmanagement.ExecutionTracker.WeakIContextReference
import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.basis.component.MxRuntime

import scala.jdk.CollectionConverters._
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api.{AdminAction, AdminHandlerErrorCode, InfoAdminException}
import com.dravivo.systemwideinterfaces.core.IContext
import org.json.{JSONArray, JSONObject}

class GetCurrentExecutions(runtime: MxRuntime) extends AdminAction("get_current_runtime_requests") {

  override def execute(params: JSONObject): JSONObject = {
    if (runtime.getStatus.ordinal() < RuntimeState.RUNNING.ordinal()) {
      throw new InfoAdminException(AdminHandlerErrorCode.InvalidState);
    }

    // Only entries that match the WeakIContextReference pattern and have a non-null execution id
    // are kept; all others are dropped silently.
    val executionInfo = runtime.getCurrentExecutions.collect { case WeakIContextReference(context) if Option(context.getExecutionId).isDefined =>
      context.getExecutionId -> this.info(context)
    }

    Object(executionInfo)
  }

  private def info(context: IContext): JSONObject = {
    val user = if (context.getSession.isSystemSession) {
      "System"
    } else {
      context.getSession.getUserName
    }

    val duration = System.currentTimeMillis() - context.getRequestStartTime

    // A null stack entry becomes an empty JSON object, so the array keeps its length. The order is
    // reversed before output.
    val stack = context.getActionStack.asScala.map {
      case action if action != null => action.getMetaInfo
      case null => new JSONObject()
    }

    Object(
      "user" -> user,
      "request_duration" -> duration,
      "type" -> context.getExecutionType,
      "action_stack" -> new JSONArray(stack.reverse.asJava)
    )
  }

}

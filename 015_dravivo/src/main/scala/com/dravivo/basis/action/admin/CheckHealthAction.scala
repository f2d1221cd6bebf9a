/*
 * Answers the "check_health" admin action by running a configured microflow in a system context
 * and mapping its String result to a JSON "health" field. The runtime must be RUNNING, or an
 * InvalidState error is thrown; with no microflow name the answer is "unknown".
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.component.{InternalCore, MxRuntime}

import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api.{AdminAction, AdminHandlerErrorCode, InfoAdminException}
import com.dravivo.shared.util.StringUtils
import org.json.JSONObject
import com.dravivo.util.Exceptions.exceptionStack

class CheckHealthAction(runtime: MxRuntime, core: InternalCore, healthCheckMicroflowName: String) extends AdminAction("check_health") {

  override def execute(params: JSONObject): JSONObject = {
    if (runtime.getStatus != RuntimeState.RUNNING ) {
      throw new InfoAdminException(AdminHandlerErrorCode.InvalidState)
    } else if (StringUtils.isEmpty(healthCheckMicroflowName)) {
      Object("health" -> "unknown")
    } else {
      try {
        // A result that is not a String fails this cast and is caught below, so it is reported as
        // sick.
        val diagnosis = core.microflowCall(healthCheckMicroflowName).execute(core.createSystemContext()).asInstanceOf[String];
        if (StringUtils.isEmpty(diagnosis)) {
          Object("health" -> "healthy")
        } else {
          Object("health" -> "sick", "diagnosis" -> diagnosis)
        }
      } catch {
        case e: Exception =>
          // Messages are joined in the order exceptionStack gives them, so messages "a" and "b"
          // give "a, caused by: b".
          val message = exceptionStack(e).map(_.getMessage).mkString(", caused by: ")
          Object("health" -> "sick", "diagnosis" -> s"Exception occurred during health microflow execution. Message: $message")
      }
    }
  }
}

/*
 * Interrupts the thread running the execution named by "request_id", first logging a warning with
 * the thread name and action stack.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.basis.component.MxRuntime

import com.dravivo.m2ee.api.AdminAction
import org.json.JSONObject
import com.dravivo.util.Exceptions

class InterruptRequestAction(runtime: MxRuntime) extends AdminAction ("interrupt_request") {

  override def execute(params: JSONObject): JSONObject = {
    val executionID = params.getString("request_id")

    val context = runtime.getExecutionContext(executionID)

    // "result" is true only when a context with a thread exists. An unknown id logs nothing, and a
    // context without a thread logs "Unknown" but still returns false.
    val maybeValid = Option(context).flatMap { ctx =>
      val maybeThread = Option(ctx.getExecutionThread)
      val threadName = maybeThread.flatMap(t => Option(t.getName)).getOrElse("Unknown")
      val stackTrace = Exceptions.buildActionStacktrace(ctx.getActionStack)
      runtime.getLogger("Core").warn(s"Terminating runtime thread '$threadName' due to administrator command:\n$stackTrace")
      maybeThread.foreach(_.interrupt())
      maybeThread
    }

    Object("result" -> maybeValid.isDefined)
  }
}

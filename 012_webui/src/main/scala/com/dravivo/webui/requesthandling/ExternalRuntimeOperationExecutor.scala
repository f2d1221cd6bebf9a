package com.dravivo.webui.requesthandling

import com.dravivo.basis.value.DravivoValue
import com.dravivo.webui.internal.RuntimeOperation
import org.json.JSONObject
import spray.json.JsObject

/**
 * Runs the runtime operations whose operationType equals name.
 */
trait ExternalRuntimeOperationExecutor
  extends ((ClientContext, JSONObject, RuntimeOperation, Map[String, DravivoValue]) => Either[Int, JsObject]) {
  def name: String
}

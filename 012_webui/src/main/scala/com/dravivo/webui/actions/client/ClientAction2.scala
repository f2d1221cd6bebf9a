/*
 * Base for client actions that write their result through a ResultSerializer rather than returning
 * it, and get the raw request and response directly.
 */
package com.dravivo.webui.actions.client

import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.json.JSONObject
import com.dravivo.webui.jsonserialization.ResultSerializer

abstract class ClientAction2 {
  @throws[Exception]
  def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit

  /**
   * JSONObject.getJSONObject throws a JSONException when the params key is missing or does not
   * hold an object.
   */
  protected def getParams(jsonRequest: JSONObject): JSONObject = jsonRequest.getJSONObject(ClientActionConstants.PARAMS)
}

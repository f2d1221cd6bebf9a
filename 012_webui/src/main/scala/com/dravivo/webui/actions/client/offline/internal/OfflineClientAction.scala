package com.dravivo.webui.actions.client.offline.internal

import com.dravivo.basis.component.InternalCore
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.webui.actions.client.{ClientAction2, RegularClientAction}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ResultSerializer
import com.dravivo.webui.requesthandling.ClientContext
import org.json.JSONObject
import spray.json._

/**
 * An offline client action runs as a regular client action on the request's "params" as spray
 * JSON; long-lived sessions may skip the auto-commit check at the end of the transaction.
 */
abstract class OfflineClientAction(skipAutoCommitCheckOnTransactionEnd: Boolean) extends ClientAction2 {
  val webUI: WebUI
  lazy val core: InternalCore = webUI.getRuntime.getMainComponent.core

  protected def handleRequest(context: ClientContext, params: JsObject): JsObject

  private lazy val action = RegularClientAction(webUI,
    (context: ClientContext, request: JSONObject) => (200, handleRequest(context, getParams(request).toString.parseJson.asJsObject)),
    skipAutoCommitCheckOnTransactionEnd)

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit =
    action.execute(jsonRequest, resultWriter, request, response)
}

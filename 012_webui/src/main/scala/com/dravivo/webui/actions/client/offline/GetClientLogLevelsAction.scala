/*
 * Answers a client request with the lowest log-level ordinal subscribed for each client log node.
 * Subscriptions from all log subscribers are flattened, filtered to client nodes, grouped per node
 * and reduced to their minimum, then written as a JSON object keyed by the unprefixed node name.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.logging.LogLevel
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.json.JSONObject
import com.dravivo.webui.actions.client.ClientAction2
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ResultSerializer
import com.dravivo.webui.logging.ClientLogsConstants.{ClientLogNodes, withoutPrefix}
import spray.json._

import scala.jdk.CollectionConverters._

case class ClientLogLevel(node: String, level: LogLevel)

class GetClientLogLevelsAction(val webUI: WebUI) extends ClientAction2 {
  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    // todo store and count duplicates
    val clientLogLevels =
    for {
      (_, subscriber) <- webUI.getLogManager.allSubscribers.asScala
      (logNode, logLevel) <- subscriber.getSubscriptions.asScala
      // Option.when drops any node whose name is not in ClientLogNodes.
      clientLogNode <- Option.when(ClientLogNodes.contains(logNode.name))(logNode)
    } yield ClientLogLevel(clientLogNode.name, logLevel)

    // E.g. two subscriptions on one node at ordinals 2 and 4 yield 2.
    val minLogLevelPerLogNode = for {
      (clientLogNode, subscribedLevels) <- clientLogLevels.groupMap(_.node)(_.level.ordinal)
    } yield clientLogNode -> subscribedLevels.min

    response.setStatus(200)
    resultWriter.generateJsResult(
      JsObject(
        minLogLevelPerLogNode.map {
          case (logNode, logLevel) => withoutPrefix(logNode) -> JsNumber(logLevel)
        }
      )
    )
  }
}

/*
 * Turns the JSON of a client's log upload into typed entries whose node name gets a prefix.
 */
package com.dravivo.webui.actions.client.internal

import com.dravivo.logging.LogLevel
import com.dravivo.webui.logging.ClientLogsConstants
import spray.json._

/** Reads {"params": {"id": ..., "logs": [{"node", "level" (ordinal), "message", "timestamp"}]}}; no params gives None. */
trait LogClientLogsActionParser {

  case class ClientLog(node: String, level: LogLevel, message: String, timestamp: Long) {
    /**
     * Puts ClientLogsConstants.Prefix in front of the node, while node itself stays without the
     * prefix.
     */
    def getNode: String = ClientLogsConstants.Prefix + node
  }

  case class LogsActionParams(id: String, logs: Seq[ClientLog])

  object LogClientLogsActionReader extends JsonReader[Option[LogsActionParams]] {
    import DefaultJsonProtocol._

    private def readLog(json: JsValue): ClientLog = {
      val f = json.asJsObject.fields
      // level is an index into LogLevel.values(), so client ordinals must follow that enum's
      // order, and an out-of-range number throws.
      ClientLog(f("node").convertTo[String], LogLevel.values()(f("level").convertTo[Int]),
        f.get("message").map { case JsString(s) => s; case v => v.toString }.getOrElse(""), f("timestamp").convertTo[Long])
    }

    override def read(json: JsValue): Option[LogsActionParams] =
      json.asJsObject.fields.get("params").collect { case p: JsObject =>
        // An id that is not a string is kept as its JSON text, e.g. the number 5 becomes "5".
        LogsActionParams(p.fields("id") match { case JsString(s) => s; case other => other.toString },
          p.fields("logs").convertTo[Seq[JsValue]].map(readLog))
      }
  }
}

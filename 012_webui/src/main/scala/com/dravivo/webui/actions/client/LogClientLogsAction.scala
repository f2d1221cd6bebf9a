/*
 * Turns a client-sent batch of log entries into server log lines. The request JSON is parsed again
 * with the parser trait's reader into optional params. Each entry's message is capped in length,
 * then written at the entry's own level to the logger for its node, prefixed with a formatted
 * timestamp and the batch id. The response is 200 after every entry is logged, or 400 when parsing
 * throws or yields nothing.
 */
package com.dravivo.webui.actions.client

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import scala.util.Failure
import scala.util.Success
import scala.util.Try
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.m2ee.api.IMxRuntimeResponse
import org.json.JSONObject
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.jsonserialization.ResultSerializer
import spray.json.enrichString

class LogClientLogsAction(val webUI: WebUI) extends ClientAction2 with internal.LogClientLogsActionParser {

  private val MAX_LOG_LENGTH = 1000
  private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS ").withZone(ZoneId.systemDefault())

  override def execute(jsonRequest: JSONObject, resultWriter: ResultSerializer, request: IMxRuntimeRequest,
                       response: IMxRuntimeResponse): Unit = {

    Try(jsonRequest.toString.parseJson.convertTo[Option[LogsActionParams]](LogClientLogsActionReader)) match {
      case Success(Some(params)) =>
        for {
          log <- params.logs
          message = (log.message match {
            // A 1500-character message keeps its first 1000 characters plus the marker, 1012
            // characters in all.
            case str if str != null && str.length > MAX_LOG_LENGTH =>
              str.take(MAX_LOG_LENGTH) + "...(trimmed)"
            case other: String => other
          })
          logNode = log.getNode
        } webUI.getLogger(logNode)
          .log(log.level, s"[${dateFormat.format(Instant.ofEpochMilli(log.timestamp))}][${params.id}] $message")
        response.setStatus(200)
      case Failure(ex) =>
        webUI.getLogger.error("Error while processing a client log request", ex)
        response.setStatus(400)
      // Reached when parsing succeeds but the reader returns None.
      case _ =>
        webUI.getLogger.error("Failed to parse a client log request")
        response.setStatus(400)
    }
  }

}

/*
 * Keeps the open devtools websocket sessions by id, lets other code register callbacks for
 * connects, disconnects and paused-nanoflow messages, and sends DevtoolsInstruction JSON to one
 * session or to all. onOpen stores the session and installs its text handler before checking the
 * deployment id, so the reload instruction already finds the session. Handler lists are replaced
 * on registration rather than changed in place.
 */
package com.dravivo.webui.requesthandling

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.component.LocalComponent
import javax.websocket.{CloseReason, Endpoint, EndpointConfig, MessageHandler, Session}
import org.json.JSONObject

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * The devtools websocket of development mode. A client that connects with another deployment id
 * (query parameter "deploymentId") than the running one is told to reload. Incoming messages are
 * JSON {"type": ..., "data": {...}}; "paused_nanoflow" goes to the nanoflow debugger.
 */
class DevtoolsEndpoint(component: LocalComponent, deploymentId: String) extends Endpoint {
  private val logger = component.core.getLogger("WebUI")
  /**
   * A concurrent map, as the websocket container may open, close and message sessions on different
   * threads.
   */
  private val sessions = new ConcurrentHashMap[String, Session]().asScala
  /**
   * Each registration swaps in an appended copy, so a foreach already running keeps iterating the
   * old list.
   */
  private var connectedHandlers = List.empty[String => Unit]
  private var disconnectedHandlers = List.empty[String => Unit]
  private var pausedNanoflowHandlers = List.empty[(String, JSONObject) => Unit]

  def onSessionConnected(handler: String => Unit): Unit = connectedHandlers :+= handler
  def onSessionDisconnected(handler: String => Unit): Unit = disconnectedHandlers :+= handler
  def onPausedNanoflowMessageReceived(handler: (String, JSONObject) => Unit): Unit = pausedNanoflowHandlers :+= handler

  override def onOpen(session: Session, config: EndpointConfig): Unit = {
    sessions.put(session.getId, session)
    session.addMessageHandler(classOf[String], new MessageHandler.Whole[String] {
      override def onMessage(message: String): Unit = handleMessage(session.getId, message)
    })
    // A missing parameter yields None and never triggers a reload; only a present, different id
    // does.
    val clientDeploymentId = Option(session.getRequestParameterMap.get("deploymentId")).flatMap(_.asScala.headOption)
    if (clientDeploymentId.exists(_ != deploymentId)) sendInstruction(session.getId, ReloadInstruction())
    connectedHandlers.foreach(_(session.getId))
  }

  override def onClose(session: Session, closeReason: CloseReason): Unit = {
    sessions.remove(session.getId)
    disconnectedHandlers.foreach(_(session.getId))
  }

  override def onError(session: Session, error: Throwable): Unit =
    logger.debug(s"Devtools connection ${session.getId} failed: ${error.getMessage}")

  private def handleMessage(sessionId: String, message: String): Unit =
    try {
      val json = new JSONObject(message)
      json.optString("type") match {
        // getJSONObject throws when "data" is absent or not an object; that lands in the catch
        // below, and no handler is called.
        case "paused_nanoflow" => pausedNanoflowHandlers.foreach(_(sessionId, json.getJSONObject("data")))
        case other => logger.debug(s"Ignoring devtools message of type '$other'")
      }
    } catch {
      // Handlers run inside the try, so a non-fatal exception thrown by one is also logged here as
      // an invalid message.
      case NonFatal(e) => logger.warn(s"Invalid devtools message: ${e.getMessage}")
    }

  /** An unknown or closed session is skipped. */
  def sendInstruction(sessionId: String, instruction: DevtoolsInstruction): Unit =
    // A failed send is logged at debug level only and does not reach the caller.
    sessions.get(sessionId).filter(_.isOpen).foreach { session =>
      try session.getBasicRemote.sendText(instruction.toJson.compactPrint)
      catch { case NonFatal(e) => logger.debug(s"Could not send to devtools connection $sessionId: ${e.getMessage}") }
    }

  /**
   * A session that closes during the broadcast is skipped by the isOpen filter in sendInstruction.
   */
  def broadcastInstruction(instruction: DevtoolsInstruction): Unit = sessions.keys.foreach(sendInstruction(_, instruction))
}

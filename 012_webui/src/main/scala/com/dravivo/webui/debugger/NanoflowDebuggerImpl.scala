/*
 * Debugs nanoflows, which run in the client: breakpoints and step commands go out as devtools
 * instructions, either to every connection or to the session of one paused flow. Clients report
 * pauses through handlePausedNanoflow, which stores the flow with its variables JSON in a
 * concurrent map under its debug id; variable lookups answer from that JSON. A step or continue
 * removes the flow from the map before sending the command, and a disconnected session drops all
 * its paused flows. The breakpoint set is cleared and refilled by startSession and also sent in
 * full to clients that connect while debugging is on.
 */
package com.dravivo.webui.debugger

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.model.microflows.ModelNanoflow
import com.dravivo.modules.debugger._
import com.dravivo.modules.debugger.internal.EventPusher
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.DevtoolsInstruction
import org.json.{JSONArray, JSONObject}
import spray.json._

import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Carries the nanoflow's name and condition text alongside the object id of BreakpointInfo.
 */
case class NanoflowBreakpointInfo(nanoflowName: String, override val objectId: UUID, conditionText: String) extends BreakpointInfo(objectId)

/**
 * instructionType names the command for the client and data is its JSON payload.
 */
private case class NanoflowDebuggerInstruction(instructionType: String, override val data: JsValue) extends DevtoolsInstruction

/**
 * Nanoflows run in the client, so breakpoints and steps are sent to the devtools connections, and
 * a client that pauses reports it back with its variables as JSON.
 */
class NanoflowDebuggerImpl(core: InternalCore,
                           webUI: WebUI,
                           sendInstruction: (String, DevtoolsInstruction) => Unit,
                           broadcastInstruction: DevtoolsInstruction => Unit)
  extends FlowDebugger[PausedNanoflowImpl] {

  private val logger: ILogNode = core.getLogger("NanoflowDebugger")
  /**
   * Keyed by breakpoint object id, so adding the same id again replaces the earlier breakpoint.
   */
  private val breakpoints = new ConcurrentHashMap[UUID, NanoflowBreakpointInfo]().asScala
  /**
   * Keyed by debug id, holding the paused flow and the variables JSON the client sent with it.
   */
  private val paused = new ConcurrentHashMap[UUID, (PausedNanoflowImpl, JSONObject)]().asScala
  /**
   * Volatile because handleNewSession can read it on another thread than the one that starts or
   * stops the session.
   */
  @volatile private var debugging = false
  /**
   * May still be null when pauses or disconnects arrive, so each use checks for null first.
   */
  private var eventPusher: EventPusher = _

  override def setEventPusher(eventPusher: EventPusher): Unit = this.eventPusher = eventPusher

  private def breakpointJson(b: NanoflowBreakpointInfo): JsObject =
    JsObject("nanoflowName" -> JsString(b.nanoflowName), "objectId" -> JsString(b.objectId.toString), "condition" -> JsString(b.conditionText))

  /**
   * Built anew on each call, so it always holds the breakpoints as they are now.
   */
  private def startInstruction = NanoflowDebuggerInstruction("start_debugging", JsArray(breakpoints.values.map(breakpointJson).toVector))

  override def startSession(newBreakpoints: Iterable[BreakpointInfo]): Iterable[PausedFlow] = {
    breakpoints.clear()
    // Breakpoints of other flow types are left out.
    newBreakpoints.collect { case b: NanoflowBreakpointInfo => breakpoints.put(b.objectId, b) }
    // Set before the broadcast, so a client connecting meanwhile also gets the start instruction.
    debugging = true
    broadcastInstruction(startInstruction)
    // Pauses reported before the session started are returned to the caller.
    pausedFlows
  }

  /** Paused nanoflows continue once the debugging session ends. */
  override def stopSession(): Unit = {
    debugging = false
    breakpoints.clear()
    broadcastInstruction(NanoflowDebuggerInstruction("stop_debugging", JsObject.empty))
    // Cleared after the stop instruction is broadcast.
    paused.clear()
  }

  override def addBreakpoint(breakpointInfo: BreakpointInfo): Unit = breakpointInfo match {
    case b: NanoflowBreakpointInfo =>
      breakpoints.put(b.objectId, b)
      broadcastInstruction(NanoflowDebuggerInstruction("add_breakpoint", breakpointJson(b)))
    // Breakpoints of other flow types are ignored.
    case _ =>
  }

  override def removeBreakpoint(objectId: UUID): Unit =
    // The removal is broadcast only when the breakpoint existed.
    breakpoints.remove(objectId).foreach(_ =>
      broadcastInstruction(NanoflowDebuggerInstruction("remove_breakpoint", JsObject("objectId" -> JsString(objectId.toString)))))

  override def getNumberOfPausedFlows: Int = paused.size

  /** The flow leaves this pause; when it pauses again the client reports a new one. */
  private def resume(debugId: UUID, step: String): Unit = {
    // Removing first means a second step for the same debug id fails with DebuggerException
    // instead of sending twice.
    val (flow, _) = paused.remove(debugId).getOrElse(throw new DebuggerException("Could not find nanoflow in debug with id: " + debugId))
    // Only the session the flow paused in gets the command, with the execution id so that client
    // can find its run.
    sendInstruction(flow.getSessionId, NanoflowDebuggerInstruction(step, JsObject("executionId" -> JsString(flow.getExecutionId))))
  }

  override def stepOver(debugId: UUID): Unit = resume(debugId, "step_over")
  override def stepInto(debugId: UUID): Unit = resume(debugId, "step_into")
  override def stepOut(debugId: UUID): Unit = resume(debugId, "step_out")
  override def continueFlow(debugId: UUID): Unit = resume(debugId, "continue")

  override def getFlowType(): FlowType.Value = FlowType.Nanoflow
  override def hasDebugSession(debugId: UUID): Boolean = paused.contains(debugId)
  override def pausedFlows: Iterable[PausedNanoflowImpl] = paused.values.map(_._1).toList
  override def log(action: ILogNode => Unit): Unit = action(logger)

  override def execute(context: IContext, flowName: String): Future[DebuggerExecutionResult] =
    // Always a failed future; there is no server side run of a nanoflow.
    Future.failed(new DebuggerException(s"Nanoflow '$flowName' runs in the client and cannot be executed on the server"))

  private def variables(debugId: UUID): JSONObject =
    // An unknown debug id throws rather than giving an empty object.
    paused.get(debugId).map(_._2).getOrElse(throw new DebuggerException("Could not find nanoflow in debug with id: " + debugId))

  /**
   * A variable that is missing or not of the asked JSON type gives None.
   */
  override def createDravivoObject(debugId: UUID, variableName: String): Option[JSONObject] = Option(variables(debugId).optJSONObject(variableName))
  override def createList(debugId: UUID, variableName: String): Option[JSONArray] = Option(variables(debugId).optJSONArray(variableName))
  override def createMxObjectFromList(debugId: UUID, variableName: String, index: Integer): Option[JSONObject] =
    // An index outside the list also gives None, since optJSONObject returns null.
    createList(debugId, variableName).flatMap(list => Option(list.optJSONObject(index)))

  override def createBreakpointInfo(jsonObject: JSONObject): Option[BreakpointInfo] =
    // JSON without a nanoflow name gives None; with one, a missing or malformed object id throws
    // and a missing condition becomes an empty string.
    Option(jsonObject.optString(DebuggerConstants.NANOFLOW_NAME, null)).map { name =>
      val objectId = Try(UUID.fromString(jsonObject.optString(DebuggerConstants.OBJECT_ID))).getOrElse(throw new DebuggerException("Invalid breakpoint"))
      NanoflowBreakpointInfo(name, objectId, jsonObject.optString(DebuggerConstants.CONDITION, ""))
    }

  /** A client that connects while debugging gets the current breakpoints. */
  def handleNewSession(sessionId: String): Unit = if (debugging) sendInstruction(sessionId, startInstruction)

  def handleDisconnectedSession(sessionId: String): Unit = {
    // Ids are collected first and then removed, so the map is not changed while it is being
    // walked.
    val ids = paused.collect { case (id, (flow, _)) if flow.getSessionId == sessionId => id }.toList
    ids.foreach(paused.remove)
    // The event is sent only when something was dropped and an event pusher is set.
    if (ids.nonEmpty && eventPusher != null) eventPusher.sendTerminateDebugEvent(ids)
  }

  /** data: {"nanoflow": id, "objectId": id, "executionId": ..., "variables": {...}}. */
  def handlePausedNanoflow(sessionId: String, data: JSONObject): Unit = {
    // getString throws when a required key is missing, so such a report stores nothing.
    val nanoflowId = UUID.fromString(data.getString(DebuggerConstants.NANOFLOW))
    // The name is empty when no module holds a nanoflow with that id.
    val nanoflowName = webUI.getProject.modules.flatMap(_.documents[ModelNanoflow]).find(_.id == nanoflowId).map(_.qualifiedName).getOrElse("")
    // A report without variables gets an empty object, so later lookups give None instead of
    // failing.
    val variables = Option(data.optJSONObject(DebuggerConstants.VARIABLES)).getOrElse(new JSONObject())
    val flow = new PausedNanoflowImpl(nanoflowId, nanoflowName, UUID.fromString(data.getString(DebuggerConstants.NANOFLOW_OBJECT_ID)),
      data.getString(DebuggerConstants.EXECUTION_ID), sessionId, variables)
    // A pause reported again under the same debug id replaces the earlier entry.
    paused.put(flow.debugId, (flow, variables))
    if (eventPusher != null) eventPusher.sendPausedFlowEvent(flow)
  }
}

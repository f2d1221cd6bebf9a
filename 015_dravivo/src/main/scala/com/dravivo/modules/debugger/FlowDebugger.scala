/*
 * Contract each flow-type debugger fulfils so DebuggerImpl can pass breakpoints, sessions and step
 * commands to it. T is covariant, so a debugger of a narrower paused-flow type fits a
 * FlowDebugger[PausedFlow] slot.
 */
package com.dravivo.modules.debugger

import java.util.UUID

import com.dravivo.logging.ILogNode
import com.dravivo.modules.debugger.internal.EventPusher
import com.dravivo.systemwideinterfaces.core.IContext
import org.json.JSONArray
import org.json.JSONObject

import scala.concurrent.Future

trait FlowDebugger[+T <: PausedFlow] extends DebuggerBase {
  def getFlowType(): FlowType.Value
  /**
   * Called on registration and again each time DebuggerImpl starts a session and creates a new
   * pusher.
   */
  def setEventPusher(eventPusher: EventPusher): Unit
  def hasDebugSession(debugId: UUID): Boolean
  def pausedFlows: Iterable[T]
  def log(action: ILogNode => Unit): Unit
  def execute(context: IContext, flowName: String): Future[DebuggerExecutionResult]
  def createDravivoObject(debugId: UUID, variableName: String): Option[JSONObject]
  def createList(debugId: UUID, variableName: String): Option[JSONArray]
  def createMxObjectFromList(debugId: UUID, variableName: String, index: Integer): Option[JSONObject]
  def createBreakpointInfo(jsonObject: JSONObject): Option[BreakpointInfo]
}

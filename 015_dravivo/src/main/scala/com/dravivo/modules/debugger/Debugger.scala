package com.dravivo.modules.debugger

import java.util.UUID

import com.dravivo.modules.debugger.internal.EventPusher
import org.json.JSONObject

trait Debugger extends DebuggerBase {

  /**
   * Unlike the FlowType overload, this returns the debugger directly, not an Option.
   */
  def getFlowDebugger(debugId: UUID): FlowDebugger[PausedFlow]

  /**
    * Get the [[FlowDebugger]] that is responsible for debugging the specifed [[FlowType]].
    */
  def getFlowDebugger(flowType: FlowType.Value): Option[FlowDebugger[PausedFlow]]

  /**
    * Register a new [[FlowDebugger]] in this Debugger.
    */
  def registerFlowDebugger(flowDebugger: FlowDebugger[PausedFlow]): Unit

  def getEventPusher: EventPusher

  def isEnabled: Boolean

  def isClientConnected: Boolean

  /**
    * Enable remote debugging.
    */
  def enable(password: String): Unit

  /**
    * Disable remote debugging.
    */
  def disable(): Unit

  /**
   * None means no BreakpointInfo was built from the given JSON.
   */
  def createBreakpointInfo(jsonObject: JSONObject): Option[BreakpointInfo]

}

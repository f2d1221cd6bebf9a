package com.dravivo.modules.debugger

import java.util.UUID

/**
  * The basic operations of a debugger.
  */
trait DebuggerBase {

  /**
    * Let the debugger start a session for a new remote client.
    * The specified breakpoints will be set immediately.
    *
    * @param newBreakpoints Each new remote client may bring new breakpoints.
    * @return a PausedFlow for each initially paused flow. In other words: flows that hit a breakpoint immediately after the start of the session.
    */
  def startSession(newBreakpoints: Iterable[BreakpointInfo]): Iterable[PausedFlow]

  /**
    * Let the debugger know that a debugging session has ended.
    */
  def stopSession(): Unit

  def addBreakpoint(breakpointInfo: BreakpointInfo): Unit

  /**
   * Takes the objectId of a BreakpointInfo passed to addBreakpoint or startSession.
   */
  def removeBreakpoint(objectId: UUID): Unit

  /**
   * Count only; the paused flows themselves come back from startSession.
   */
  def getNumberOfPausedFlows: Int

  def stepOver(debugId: UUID): Unit

  def stepInto(debugId: UUID): Unit

  def stepOut(debugId: UUID): Unit

  def continueFlow(debugId: UUID): Unit
}

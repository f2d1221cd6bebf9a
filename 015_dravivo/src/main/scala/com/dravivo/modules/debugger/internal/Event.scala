/*
 * Turns debugger events into org.json objects for the client. Each case writes a type marker, and
 * the paused-flow and session-termination cases also add a data payload built from the event's
 * contents.
 */
package com.dravivo.modules.debugger.internal

import java.util.UUID

import com.dravivo.modules.debugger.DebuggerConstants
import org.json.{JSONArray, JSONObject}

object Event {
  def createEventObject(event: Event): JSONObject = {
    val eventObject = new JSONObject
    // The method returns the value of the last put in the matched case, which org.json gives back
    // as the same object. An Event subclass not listed here raises a MatchError.
    event match {
      case PausedMicroflowEvent(pausedMicroflow) =>
        eventObject.put(DebuggerConstants.EVENT_TYPE, DebuggerConstants.PAUSED_MICROFLOW)
        eventObject.put(DebuggerConstants.DATA, pausedMicroflow.createPausedFlowObject)
      case TerminateDebugSessionEvent(debugIds) =>
        val ids = new JSONArray
        // Each ID becomes one string entry, and an empty Iterable yields an empty array.
        debugIds.foreach(id => ids.put(id.toString))
        eventObject.put(DebuggerConstants.EVENT_TYPE, DebuggerConstants.TERMINATE_SESSION)
        eventObject.put(DebuggerConstants.DATA, ids)
      case StopDebuggingEvent =>
        eventObject.put(DebuggerConstants.TYPE, DebuggerConstants.STOP_DEBUGGING)
      case SessionTakeoverEvent =>
        eventObject.put(DebuggerConstants.TYPE, DebuggerConstants.SESSION_TAKEOVER)
    }
  }
}

abstract class Event

case class TerminateDebugSessionEvent(debugIds: Iterable[UUID]) extends Event

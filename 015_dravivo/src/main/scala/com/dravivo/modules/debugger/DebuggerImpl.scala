/*
 * Forwards debugger control to every registered flow debugger and keeps the one event pusher they
 * all share. Enabling adds a request handler on the runtime connector at the debugger path.
 * Disabling ends any session and removes that handler. Each new session first sends a takeover
 * event through the current pusher, then replaces the pusher for all debuggers. Step and continue
 * commands go to whichever debugger owns the given debug id.
 */
package com.dravivo.modules.debugger

import java.util.UUID

import com.dravivo.basis.component.LocalComponent
import com.dravivo.modules.debugger.internal.DebuggerHandler
import com.dravivo.modules.debugger.internal.EventPusher
import org.json.JSONObject

class DebuggerImpl(component: LocalComponent) extends Debugger {

  /**
   * Poll timeout passed to every EventPusher this class creates, including the one made for each
   * new session.
   */
  private val EventPollTimeout = 30
  /**
   * A var because startSession swaps it; registered debuggers must always hold the current
   * instance.
   */
  private var eventPusher = new EventPusher(EventPollTimeout)
  private var debuggers: Seq[FlowDebugger[PausedFlow]] = Nil
  private var clientConnected = false
  private var enabled = false

  override def registerFlowDebugger(debugger: FlowDebugger[PausedFlow]) = {
    // Reads the field at call time, so a debugger registered after a session starts still gets
    // that session's pusher.
    debugger.setEventPusher(eventPusher)
    debuggers :+= debugger
  }

  override def startSession(newBreakpoints: Iterable[BreakpointInfo]): Iterable[PausedFlow] = this.synchronized {
    this.debuggers.foreach({ b =>
      b.startSession(newBreakpoints)
    })
    // Sent on the old pusher before it is replaced, so the previously connected client hears that
    // its session was taken over.
    this.eventPusher.sendSessionTakeoverEvent()
    this.eventPusher = new EventPusher(EventPollTimeout)
    this.debuggers.foreach(b => b.setEventPusher(this.eventPusher))
    this.clientConnected = true
    // Collects paused flows from all debuggers, e.g. two paused microflows and one nanoflow give
    // three entries.
    debuggers.flatMap(b => b.pausedFlows)
  }

  override def stopSession() = this.synchronized {
    this.debuggers.foreach(_.stopSession())
    clientConnected = false
    // Sent after every debugger has stopped its session, through the pusher of the session being
    // ended.
    eventPusher.sendStopDebuggingEvent()
  }

  override def addBreakpoint(b: BreakpointInfo): Unit = {
    this.debuggers.foreach(_.addBreakpoint(b))
  }

  override def removeBreakpoint(objectId: UUID): Unit = {
    this.debuggers.foreach(_.removeBreakpoint(objectId))
  }

  override def disable() = this.synchronized {
    // Makes repeated disable calls do nothing once the debugger is already off.
    if (this.enabled) {
      this.enabled = false
      stopSession()
      this.component.runtime.getConnector.removeRequestHandler(DebuggerConstants.PATH)
      // Logs through each registered debugger, so the message appears once per debugger: debug
      // level in development, info otherwise.
      this.debuggers.foreach(_.log { logger =>
        if (this.component.configuration.isInDevelopment) {
          logger.debug("Disabled debugger.")
        } else {
          logger.info("Disabled debugger.")
        }
      })
    }
  }

  override def enable(password: String) = this.synchronized {
    this.component.runtime.getConnector.addRequestHandler(
      DebuggerConstants.PATH, new DebuggerHandler(this.component, this, password))
    this.enabled = true
    this.debuggers.foreach(_.log { logger =>
      if (this.component.configuration.isInDevelopment) {
        logger.debug("Enabled debugger.")
      } else {
        logger.info("Enabled debugger.")
      }
    })
  }

  override def isEnabled: Boolean = {
    this.enabled
  }

  override def isClientConnected: Boolean = {
    this.clientConnected
  }

  override def getNumberOfPausedFlows: Int = {
    // Sums the counts, e.g. 2 paused microflows plus 1 nanoflow gives 3.
    this.debuggers.foldLeft(0) { (total, b) =>
      total + b.getNumberOfPausedFlows
    }
  }

  override def getEventPusher: EventPusher = this.eventPusher

  override def stepOver(debugId: UUID) = getFlowDebugger(debugId).stepOver(debugId)

  override def stepInto(debugId: UUID) = getFlowDebugger(debugId).stepInto(debugId)

  override def stepOut(debugId: UUID) = getFlowDebugger(debugId).stepOut(debugId)

  override def continueFlow(debugId: UUID) = getFlowDebugger(debugId).continueFlow(debugId)

  /**
   * Returns the first debugger, in registration order, that claims the id; otherwise throws
   * DebuggerException, which the step and continue methods above pass on to their callers.
   */
  override def getFlowDebugger(debugId: UUID): FlowDebugger[PausedFlow] = {
    this.debuggers.find(_.hasDebugSession(debugId)).getOrElse(
      throw new DebuggerException("Could not find microflow/nanoflow in debug with id: " + debugId))
  }

  override def getFlowDebugger(flowType: FlowType.Value): Option[FlowDebugger[PausedFlow]] = {
    this.debuggers.find(_.getFlowType() == flowType)
  }

  override def createBreakpointInfo(jsonObject: JSONObject): Option[BreakpointInfo] = {
    // Uses the first debugger that can parse the JSON, in registration order; None if none can.
    debuggers.flatMap(_.createBreakpointInfo(jsonObject)).headOption
  }

}

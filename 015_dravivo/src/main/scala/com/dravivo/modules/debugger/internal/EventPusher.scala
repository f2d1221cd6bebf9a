package com.dravivo.modules.debugger.internal

import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.dravivo.modules.debugger.PausedFlow

class EventPusher(timeoutSeconds: Int) {
  private val queue = new LinkedBlockingQueue[Event]

  /**
    * Checks if any new events are present. If not, it will wait up to timeoutSeconds.
    * If at the end of the waiting period there are still no new events, an empty list will be returned.
    *
    * @return A list with the new events. If none, an empty list
    */
  def pollEvents: java.util.ArrayList[Event] = {
    // Only the first event is awaited, up to timeoutSeconds; an interrupt is handled like a
    // timeout and gives an empty list.
    val event: Option[Event] = try {
      Option(queue.poll(timeoutSeconds, TimeUnit.SECONDS))
    } catch {
      case e: InterruptedException => None
    }

    val events = new java.util.ArrayList[Event]
    event match {
      case Some(ev) =>
        events.add(ev)
        // Takes every other event already queued without waiting, so one call can return several.
        queue drainTo events
      case None =>
    }
    events
  }

  def sendPausedFlowEvent(pausedFlow: PausedFlow): Unit = {
    queue.add(PausedMicroflowEvent(pausedFlow))
  }

  def sendTerminateDebugEvent(debugIds: Iterable[UUID]): Unit = {
    queue.add(TerminateDebugSessionEvent(debugIds))
  }

  def sendStopDebuggingEvent(): Unit = {
    queue.add(StopDebuggingEvent)
  }

  def sendSessionTakeoverEvent(): Unit = {
    queue.add(SessionTakeoverEvent)
  }
}

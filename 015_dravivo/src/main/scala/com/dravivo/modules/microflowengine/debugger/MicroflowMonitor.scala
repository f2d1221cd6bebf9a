/*
 * Pauses a microflow's thread at a break and resumes it on debugger commands. handleExecution
 * blocks the executing thread on a zero-permit semaphore once the microflow debugger accepts this
 * monitor. stepOver, stepInto, continue and stepOut set modes and step-into flags on the
 * microflows in the context's action stack, then deregister the monitor and release one permit to
 * wake the thread.
 */
package com.dravivo.modules.microflowengine.debugger

import java.util.concurrent.Semaphore
import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.modules.debugger.{Debugger, DebuggerException, FlowType}
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.shared.util.uuid.RandomUuid
import scala.jdk.CollectionConverters._

class MicroflowMonitor(component: LocalComponent, val context: Context) {
  val id: java.util.UUID = RandomUuid.strongUuid()
  private val debugger: Debugger = component.debugger
  private val microflowDebugger: MicroflowDebuggerImpl = debugger.getFlowDebugger(FlowType.Microflow)
    .getOrElse(throw new DebuggerException("Microflow debugger is not found"))
    .asInstanceOf[MicroflowDebuggerImpl]
  /**
   * Starts with no permits, so the acquire in handleExecution waits until a command calls release.
   */
  private val executionLock = new Semaphore(0)
  private val logger = component.core.getLogger("MicroflowDebugger")

  def handleExecution(): Unit = if(debugger.isEnabled && microflowDebugger.handleMonitor(this)) {
    if (logger.isTraceEnabled) {
      logger.trace(s"Breaking on microflow action: ${getCurrentMicroflow.getCurrentlyExecutingMicroflowObject.getMetaInfo}")
    }
    // init leaves out the topmost microflow (the last in stack order), so only its callers get
    // step-into set before the thread blocks.
    getMicroflows.init.foreach(_.setStepInto(true))
    executionLock.acquire()
  }

  def getCurrentMicroflow: MicroflowImpl =
    (for {
      // Scans from the top of the stack down, so the innermost microflow wins; for example, the
      // stack [mfA, otherAction, mfB] yields mfB.
      index <- (0 to (context.getActionStack.size - 1)).reverse
      action = context.getActionStack.elementAt(index)
    } yield action match {
      case mf: MicroflowImpl => Some(mf)
      case _ => None
    }).flatten.headOption.getOrElse(throw new NoSuchElementException("Action stack does not contain a microflow"))

  def stepOver(): Unit = setExecutionModeAndReleaseLock(ExecutionMode.Step)

  def stepInto(): Unit = {
    getCurrentMicroflow.setStepInto(true)
    setExecutionModeAndReleaseLock(ExecutionMode.Step)
  }

  def continue(): Unit = {
    getMicroflows.foreach(_.setStepInto(false))
    setExecutionModeAndReleaseLock(ExecutionMode.Run)
  }

  def stepOut(): Unit = {
    val flows = getMicroflows
    flows.foreach(_.setExecutionMode(ExecutionMode.Step))
    // The last entry is the topmost microflow, which alone switches to Run; its direct caller
    // stays in Step with step-into cleared.
    flows.last.setExecutionMode(ExecutionMode.Run)
    flows.init.lastOption.foreach(_.setStepInto(false))
    deregisterMonitorAndReleaseLock()
  }

  private def setExecutionModeAndReleaseLock(executionMode: ExecutionMode): Unit = {
    setExecutionMode(executionMode)
    deregisterMonitorAndReleaseLock()
  }

  private def deregisterMonitorAndReleaseLock(): Unit = {
    microflowDebugger.deregisterMonitor(this)
    executionLock.release()
  }

  private def setExecutionMode(executionMode: ExecutionMode): Unit = getMicroflows.foreach(_.setExecutionMode(executionMode))

  private def getMicroflows = context.getActionStack.asScala.collect {case mf: MicroflowImpl => mf}
}

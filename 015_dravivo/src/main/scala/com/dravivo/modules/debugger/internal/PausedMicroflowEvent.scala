/*
 * Wraps a paused flow in an Event, so each event carries the flow it refers to.
 */
package com.dravivo.modules.debugger.internal

import com.dravivo.modules.debugger.PausedFlow

case class PausedMicroflowEvent(pausedMicroflow: PausedFlow) extends Event

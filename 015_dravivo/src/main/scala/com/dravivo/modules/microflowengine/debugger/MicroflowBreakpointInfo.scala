/*
 * Records a microflow breakpoint's name, condition text and object id, passing the id to
 * BreakpointInfo.
 */
package com.dravivo.modules.microflowengine.debugger

import java.util.UUID

import com.dravivo.modules.debugger.BreakpointInfo

case class MicroflowBreakpointInfo(microflowName: String, override val objectId: UUID, conditionText: String) extends BreakpointInfo(objectId)

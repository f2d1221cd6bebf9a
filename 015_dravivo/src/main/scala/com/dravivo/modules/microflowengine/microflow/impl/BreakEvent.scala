/*
 * A terminal node that stores Break as the microflow's return value. It has no outgoing flows, so
 * hasNext is false and execute returns no next object.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util
import java.util.UUID

import com.dravivo.modules.microflowengine.microflow.Break

class BreakEvent(incomingFlows: util.List[Flow], id: UUID)
  extends MicroflowObject(incomingFlows, new util.ArrayList[Flow](), id) {
  override def execute(microflow: MicroflowImpl): Option[MicroflowObject] = {
    microflow.setReturnValue(Break)
    None
  }

  override def hasNext: Boolean = false

  override def toString(): String = "Break"
}

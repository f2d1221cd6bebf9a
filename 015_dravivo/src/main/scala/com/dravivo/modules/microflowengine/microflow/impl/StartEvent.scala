/*
 * Marks the entry node: it has an empty incoming list and no action. Its execute follows the first
 * normal flow whose condition holds.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util.UUID

class StartEvent(outgoingFlows: java.util.List[Flow], id: UUID)
  extends MicroflowObject(new java.util.ArrayList, outgoingFlows, id) {

  override def execute(microflow: MicroflowImpl): Option[MicroflowObject] = findNextMicroflowObject(microflow, false)

  override def toString(): String = "Start"
}

/*
 * A MicroflowObject subclass that adds nothing. Flow.checkCondition looks at an Activity's action
 * to decide which gateway branch to take.
 */
package com.dravivo.modules.microflowengine.microflow.impl

import java.util
import java.util.UUID

class Activity(incomingFlows: util.List[Flow], outgoingFlows: util.List[Flow], id: UUID)
  extends MicroflowObject(incomingFlows, outgoingFlows, id) {
}

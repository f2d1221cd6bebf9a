/*
 * Describes one flow stopped at a breakpoint and builds its JSON form from DebuggerConstants keys.
 */
package com.dravivo.modules.debugger

import java.util.UUID

import org.json.JSONObject

trait PausedFlow {
  def debugId: UUID
  def flowId: UUID
  def flowName: String
  def objectId: UUID
  def objectName: String

  /**
   * Flow id and name go under the MICROFLOW_* keys for every flow type, nanoflows included.
   */
  def createPausedFlowObject: JSONObject = {
    val jsonData = new JSONObject()
      .put(DebuggerConstants.DEBUG_ID, debugId)
      .put(DebuggerConstants.MICROFLOW_ID, flowId)
      .put(DebuggerConstants.MICROFLOW_NAME, flowName)
      .put(DebuggerConstants.OBJECT_ID, objectId)
      .put(DebuggerConstants.OBJECT_NAME, objectName)
    jsonData
  }
}

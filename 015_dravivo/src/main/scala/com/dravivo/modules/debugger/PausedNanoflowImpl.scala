/*
 * Paused nanoflow that carries its execution and session ids and a JSON object of variables. It
 * extends the base paused-flow JSON with those variables.
 */
package com.dravivo.modules.debugger

import java.util.UUID

import com.dravivo.shared.util.uuid.RandomUuid
import org.json.JSONObject

class PausedNanoflowImpl(nanoflowId: UUID,
                         nanoflowName: String,
                         _objectId: UUID,
                         executionId: String,
                         sessionId: String,
                         variables: JSONObject)
  extends PausedFlow {

  /**
   * Random id fixed for the life of this instance; debugId always returns it.
   */
  private val id = RandomUuid.strongUuid()

  override def debugId: UUID = {
    id
  }

  override def objectId: UUID = {
    _objectId
  }

  override def flowId: UUID = {
    nanoflowId
  }

  override def flowName: String = {
    nanoflowName
  }

  override def objectName: String = {
    ""
  }

  /**
   * Adds the variables object under VARIABLES to the base fields and returns the same JSONObject.
   */
  override def createPausedFlowObject: JSONObject = {
    var content = super.createPausedFlowObject
    content.put(DebuggerConstants.VARIABLES, variables)
  }

  def getSessionId: String = {
    this.sessionId
  }

  def getExecutionId: String = {
    this.executionId
  }
}

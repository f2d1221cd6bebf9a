/*
 * String keys for runtime operation kinds, their parameter entries and the microflow-name
 * constant, shared by client runtime-operation helpers.
 */
package com.dravivo.webui.actions.client

object RuntimeOperationConstants {
  val OPERATION_ID = "operationId"
  val CALL_MICROFLOW = "callMicroflow"
  val CREATE = "create"
  val DELETE = "delete"
  val ROLLBACK = "rollback"
  val COMMIT = "commit"

  val OBJECTS = "Objects"
  val OBJECT = "Object"
  val OBJECT_TYPE = "ObjectType"

  val MICROFLOW_NAME = "MicroflowName"
}

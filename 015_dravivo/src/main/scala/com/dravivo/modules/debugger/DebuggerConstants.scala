/*
 * Gathers the debugger API's fixed strings in one object: its path segment, action names, JSON
 * keys, value-kind markers and attribute type names. Every member is an immutable String val, so
 * the object holds no changing state and needs no setup or call order.
 */
package com.dravivo.modules.debugger

object DebuggerConstants {

  // Url to the debug API.
  val PATH = "debugger/"

  // Actions which can be called on the debugger API.
  val POLL_EVENTS: String = "poll_events"
  /**
   * Each action value is lower snake_case, matching the names of the vals that hold it.
   */
  val GET_LIST: String = "get_list"
  val GET_OBJECT: String = "get_object"
  val GET_OBJECT_FROM_LIST: String = "get_object_from_list"
  val GET_PAUSED_MICROFLOWS: String = "get_paused_microflows"
  val START_SESSION: String = "start_session"
  val STOP_SESSION: String = "stop_session"
  val STEP_OVER: String = "step_over"
  val STEP_INTO: String = "step_into"
  val STEP_OUT: String = "step_out"
  val CONTINUE: String = "continue"
  val EXECUTE: String = "execute"
  val ADD_BREAKPOINT: String = "add_breakpoint"
  val REMOVE_BREAKPOINT: String = "remove_breakpoint"

  /**
   * Unlike the snake_case keys below, EXECUTION_ID and NANOFLOW_OBJECT_ID are camelCase
   * ("executionId", "objectId"), so key names cannot be derived from one naming rule.
   */
  val NANOFLOW = "nanoflow"
  val EXECUTION_ID = "executionId"
  val NANOFLOW_OBJECT_ID = "objectId"
  val VARIABLES = "variables"

  // Json attribute keys
  val SESSION_TOKEN: String = "session_token"
  val BREAKPOINTS: String = "breakpoints"
  val BREAKPOINT: String = "breakpoint"
  val DEBUG_ID: String = "debug_id"
  val ACTION: String = "action"
  val PARAMS: String = "params"
  val INDEX: String = "index"
  val VARIABLE_NAME: String = "variable_name"
  val MICROFLOW_NAME: String = "microflow_name"
  val MICROFLOW_ID: String = "microflow_id"
  val NANOFLOW_NAME: String = "nanoflow_name"
  val CONDITION: String = "condition"
  val MODEL: String = "model"
  val RESULT: String = "result"
  val STATUS: String = "status"
  val MESSAGE: String = "message"
  val RUNTIME_VERSION: String = "runtime_version"
  val PROJECT_ID: String = "project_id"
  val PAUSED_MICROFLOWS: String = "paused_microflows"
  /**
   * EVENT_TYPE holds the same text as TYPE, "type"; changing one does not change the other.
   */
  val EVENT_TYPE: String = "type"
  val DATA: String = "data"
  val PAUSED_MICROFLOW: String = "paused_microflow"
  val TERMINATE_SESSION: String = "terminate_session"
  val STOP_DEBUGGING: String = "stop_debugging"
  val SESSION_TAKEOVER: String = "session_takeover"
  val RETURN_VALUE: String = "return_value"
  val STATE: String = "state"
  val ID: String = "id"
  val OBJECTS: String = "objects"
  val OBJECT_ID: String = "object_id"
  val OBJECT_NAME: String = "object_name"
  /**
   * MXOBJECT_ID and OBJECT_ID both hold "object_id", so either name addresses the same JSON key.
   */
  val MXOBJECT_ID: String = "object_id"
  val NAME: String = "name"
  val VALUE: String = "value"
  /**
   * NULL is the four-letter text "null", not a Scala null reference.
   */
  val NULL: String = "null"
  val ENTITY: String = "entity"
  val TYPE: String = "type"
  val SIZE: String = "size"
  val ITERATIONS: String = "iterations"
  val CURRENT: String = "current"
  val TOTAL: String = "total"
  val SESSION_TIME: String = "session_time"
  val ENUMERATION_NAME: String = "enumeration_name"

  // Marker for custom return types in the API result.
  val CUSTOM_RETURN_TYPE: String = "custom"

  val SUCCESS: String = "success"

  /**
   * These mark the kind of a value: a single object, a list, a reference, a reference set or an
   * attribute.
   */
  val OBJECT: String = "object"
  val LIST: String = "list"
  val REFERENCE: String = "reference"
  val REFERENCE_SET: String = "reference_set"
  val ATTRIBUTE: String = "attribute"

  /**
   * Attribute type names, each as a lower snake_case string.
   */
  val AUTO_NUMBER: String = "auto_number"
  val BINARY: String = "binary"
  val BOOLEAN: String = "boolean"
  val CURRENCY: String = "currency"
  val DOUBLE: String = "double"
  val DATE_TIME: String = "date_time"
  val ENUM: String = "enum"
  val HASH_STRING: String = "hash_string"
  val INTEGER: String = "integer"
  val LONG: String = "long"
  val STRING: String = "string"

  /**
   * DECIMAL stands apart from the type names above but uses the same lower-case form.
   */
  val DECIMAL: String = "decimal"
}

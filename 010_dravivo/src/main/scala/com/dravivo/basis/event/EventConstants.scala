package com.dravivo.basis.event

/**
 * Topics are slash paths under com/dravivo/events. Constants without a path are argument keys for
 * those topics.
 */
object EventConstants {

  // refresh notifications
  val RefreshObjectTopic =
    "com/dravivo/events/refresh/object" // event arguments: entityName (String) and guid (long). Value type  Long, but it's not guaranteed.
  val RefreshClassTopic = "com/dravivo/events/refresh/class" // event arguments: entityName (String)
  /**
   * Argument keys for the refresh topics above.
   */
  val EntityName = "entityName"
  val Context = "context"
  val Guid = "guid"

  // model events
  val ModelLoadedTopic = "com/dravivo/events/model/loaded" // event arguments: modelStore (Object) representing the model
  val ModelReloadedTopic =
    "com/dravivo/events/model/reloaded" // event arguments: modelStore (Object) representing the model
  val ModelStore = "modelStore"

  // runtime events
  val RuntimeBeforeStartupActionTopic =
    "com/dravivo/events/runtime/beforeStartupAction" // no event arguments, it is sent just before the startup actions are run

  val RuntimeBeforeRunningTopic =
    "com/dravivo/events/runtime/beforeRunning" // no event arguments, it is sent just before the runtime reaches the 'RUNNING' state

  val RuntimeShutdownTopic = "com/dravivo/events/runtime/shutdown" // no event arguments, it is sent when the runtime shuts down

  val UpdateStylingTopic = "com/dravivo/events/webui/updateStyling" // no event arguments

  // microflow events
  val MicroflowCreatedTopic =
    "com/dravivo/events/microflow/created" // event arguments: microflow -> IMicroflowCall (java object of the created microflow), session -> Session (the session associated with the microflow)
  /**
   * Argument keys for MicroflowCreatedTopic.
   */
  val Microflow = "microflow"
  val Session = "session"

  // configuration events
  val ConfigUpdatedTopic =
    "com/dravivo/events/configuration/updated" // event arguments: config (Object) containing the new configuration
  val Config = "config"
  val ConfigInitializedTopic = "com/dravivo/events/configuration/initialized" // no event arguments, sent once the configuration is initialized
  val ConfigurationRegistry = "configRegistry"

  // cluster management events
  val ClusterManagementExecuting =
    "com/dravivo/events/clustermanagement/executing" // no event arguments

  val DataBrokerStopTopic = "com/dravivo/events/databroker/stop"
  val SessionKilledTopic = "com/dravivo/events/session/killed"
  val User = "user"
}

/*
 * Models a microflow action that writes a log message, holding its level, node, message template,
 * stack trace flag and error handling type. The companion apply rebuilds it from stored model
 * data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage._

case class ModelLogMessageAction(id: UUID,
                                 @ModelProperty(name = "Level") level: ModelLogLevel,
                                 @ModelProperty(name = "Node") node: String,
                                 @ModelProperty(name = "MessageTemplate") messageTemplate: ModelStringTemplate,
                                 @ModelProperty(name = "IncludeLatestStackTrace") includeLatestStackTrace: Boolean,
                                 @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                 container: LazyContainer) extends ModelMicroflowAction

object ModelLogMessageAction {
  /**
   * Values are read in constructor order, each under the key named in its ModelProperty
   * annotation, with the Boolean stack trace flag read by data[Boolean].
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelLogMessageAction(id,
    data[ModelLogLevel]("Level"), data[String]("Node"), data[ModelStringTemplate]("MessageTemplate"), data[Boolean]("IncludeLatestStackTrace"), data[ModelErrorHandlingType]("ErrorHandlingType"), container)
}

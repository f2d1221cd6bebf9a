/*
 * Builds a validation-feedback microflow action from stored model data. The companion apply reads
 * each property out of a ModelData by key with a typed lookup. It then passes those values, with
 * the id and container, to the case class constructor, whose @ModelProperty names match the keys
 * read.
 */
package com.dravivo.webui.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction, ModelTextTemplate}
import com.dravivo.modelstorage._

import java.util.UUID

object ModelValidationFeedbackAction {
  /**
   * Attribute and Association are read as Option[String], while the template, variable name and
   * error handling type are read as plain types. The ValidationVariableName key lands in the
   * objectVariableName field.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelValidationFeedbackAction(
      id,
      data[ModelTextTemplate]("FeedbackTemplate"),
      data[String]("ValidationVariableName"),
      data[Option[String]]("Attribute"),
      data[Option[String]]("Association"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
}


case class ModelValidationFeedbackAction(id: UUID,
                                         @ModelProperty(name = "FeedbackTemplate") feedbackTemplate: ModelTextTemplate,
                                         @ModelProperty(name = "ValidationVariableName") objectVariableName: String,
                                         @ModelProperty(name = "Attribute") attribute: Option[String],
                                         @ModelProperty(name = "Association") association: Option[String],
                                         @ModelProperty(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                         container: LazyContainer) extends ModelMicroflowAction

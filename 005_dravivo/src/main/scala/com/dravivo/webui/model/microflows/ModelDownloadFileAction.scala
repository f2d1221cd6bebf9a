/*
 * Defines a download-file microflow action as an immutable case class and builds it from stored
 * model data, reading each annotated property under the same name its annotation carries.
 */
package com.dravivo.webui.model.microflows

import com.dravivo.model.microflows.{ModelErrorHandlingType, ModelMicroflowAction}
import java.util.UUID
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import scala.annotation.meta.field

object ModelDownloadFileAction {
  /**
   * Reads three typed values from data by string key, then passes id and container through as
   * given; each key must stay equal to the matching annotation name below, so renaming only one
   * side would separate them.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = new ModelDownloadFileAction(
      id,
      data[String]("FileDocumentVariableName"),
      data[Boolean]("ShowFileInBrowser"),
      data[ModelErrorHandlingType]("ErrorHandlingType"),
      container
    )
}

case class ModelDownloadFileAction(id: UUID,
                                   @(ModelProperty @field)(name = "FileDocumentVariableName") fileDocumentVariableName: String,
                                   @(ModelProperty @field)(name = "ShowFileInBrowser") showFileInBrowser: Boolean,
                                   @(ModelProperty @field)(name = "ErrorHandlingType") errorHandlingType: ModelErrorHandlingType,
                                   container: LazyContainer) extends ModelMicroflowAction

/*
 * Models one operation of a published REST service as a model element: the HTTP method, runtime
 * path, parameters, and the microflow, import and export mappings, object handling and commit
 * settings it uses. The companion builds the case class from a ModelData record by key, and each
 * field carries a ModelProperty annotation with the same key.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import scala.annotation.meta.field

object ModelPublishedRestServiceOperation {

  /**
   * Each value is a typed lookup by property key, passed in constructor order; the key strings
   * here must stay in step with the annotation names below, including "PathRuntime" feeding the
   * field called path.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelPublishedRestServiceOperation(
      id,
      data[String]("PathRuntime"),
      data[IndexedSeq[ModelRestOperationParameter]]("Parameters"),
      data[ModelHttpMethod]("HttpMethod"),
      data[String]("Microflow"),
      data[String]("ExportMapping"),
      data[String]("ImportMapping"),
      data[ModelObjectHandlingBackupEnum]("ObjectHandlingBackup"),
      data[ModelCommitEnum]("Commit"),
      container)
  }
}

/**
 * The field meta-annotation puts ModelProperty on the generated field, not the constructor
 * parameter; elementType names the class of the parameter elements, which erasure drops from
 * IndexedSeq. id and container have no annotation.
 */
case class ModelPublishedRestServiceOperation(
  id: UUID,
  @(ModelProperty @field)(name = "PathRuntime")
  path: String,
  @(ModelProperty @field)(name = "Parameters", elementType = classOf[ModelRestOperationParameter])
  parameters: IndexedSeq[ModelRestOperationParameter],
  @(ModelProperty @field)(name = "HttpMethod")
  httpMethod: ModelHttpMethod,
  @(ModelProperty @field)(name = "Microflow")
  microflow: String,
  @(ModelProperty @field)(name = "ExportMapping")
  exportMapping: String,
  @(ModelProperty @field)(name = "ImportMapping")
  importMapping: String,
  @(ModelProperty @field)(name = "ObjectHandlingBackup")
  objectHandlingBackup: ModelObjectHandlingBackupEnum,
  @(ModelProperty @field)(name = "Commit")
  commit: ModelCommitEnum,
  container: LazyContainer
) extends ModelElement

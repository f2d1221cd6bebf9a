/*
 * Turns a stored ModelData record into a typed key-part element. The companion factory reads each
 * property by the same name the case class gives in its ModelProperty annotation.
 */
package com.dravivo.integration.model.rest

import java.util

import com.dravivo.model.domainmodels.ModelAttributeType
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelODataKeyPart {
  /**
   * Keys read here must stay in step with the annotations below. The type field comes from the
   * TypeRuntime entry rather than from one named Type.
   */
  def apply(id: util.UUID, container: LazyContainer, data: ModelData): ModelODataKeyPart = {
    ModelODataKeyPart(
      id = id,
      name = data[String]("Name"),
      entityKeyPartName = data[String]("EntityKeyPartName"),
      `type` = data[ModelAttributeType]("TypeRuntime"),
      remoteType = data[String]("RemoteType"),
      container = container
    )
  }
}

case class ModelODataKeyPart
(
  override val id: util.UUID,
  @ModelProperty(name = "Name") name: String,
  @ModelProperty(name = "EntityKeyPartName") entityKeyPartName: String,
  @ModelProperty(name = "TypeRuntime") `type`: ModelAttributeType,
  @ModelProperty(name = "RemoteType") remoteType: String,
  override val container: LazyContainer
)
  extends ModelElement

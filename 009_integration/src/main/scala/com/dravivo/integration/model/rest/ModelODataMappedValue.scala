/*
 * Builds a typed mapped-value element from a stored ModelData record: a remote name and type,
 * filter, sort, stream and write flags, and a default value. The factory reads each entry by the
 * name the case class declares in its ModelProperty annotation, so the two lists must change
 * together.
 */
package com.dravivo.integration.model.rest

import java.util

import com.dravivo.model.domainmodels.ModelMappedValue
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelODataMappedValue {
  /**
   * The updatable and creatable fields are read from the UpdatableRuntime and CreatableRuntime
   * entries, so these field names differ from their stored keys.
   */
  def apply(id: util.UUID, container: LazyContainer, data: ModelData): ModelODataMappedValue = {
    ModelODataMappedValue(
      id = id,
      remoteName = data[String]("RemoteName"),
      remoteType = data[String]("RemoteType"),
      filterable = data[Boolean]("Filterable"),
      sortable = data[Boolean]("Sortable"),
      representsStream = data[Boolean]("RepresentsStream"),
      updatable = data[Boolean]("UpdatableRuntime"),
      creatable = data[Boolean]("CreatableRuntime"),
      defaultValue = data[String]("DefaultValue"),
      container = container
    )
  }
}

/**
 * id and container override members inherited through ModelMappedValue. The other fields map
 * one-to-one onto stored property names.
 */
case class ModelODataMappedValue
(
  override val id: util.UUID,
  @ModelProperty(name = "RemoteName") remoteName: String,
  @ModelProperty(name = "RemoteType") remoteType: String,
  @ModelProperty(name = "Filterable") filterable: Boolean,
  @ModelProperty(name = "Sortable") sortable: Boolean,
  @ModelProperty(name = "RepresentsStream") representsStream: Boolean,
  @ModelProperty(name = "UpdatableRuntime") updatable: Boolean,
  @ModelProperty(name = "CreatableRuntime") creatable: Boolean,
  @ModelProperty(name = "DefaultValue") defaultValue: String,
  override val container: LazyContainer
)
  extends ModelMappedValue

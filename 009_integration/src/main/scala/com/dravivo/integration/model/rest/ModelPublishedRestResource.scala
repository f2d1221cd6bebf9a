/*
 * Builds a published REST resource description from a keyed model record. The companion's apply
 * reads each setting from ModelData by a string key and a requested type, then passes the caller's
 * id and container through unchanged. The case class marks each data-backed field with a
 * ModelProperty name that equals the key apply reads.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.model.webservices.{ModelDataEntity, ModelPublishedResource}
import com.dravivo.modelstorage._

object ModelPublishedRestResource {
  /**
   * Each key read here matches the ModelProperty name on the same field, so renaming one side
   * means renaming the other.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedRestResource = {
    // Arguments are positional; the three ModelChangeMode modes, the three Strings and the two
    // Booleans share types, so a swapped pair still compiles.
    ModelPublishedRestResource(
      id,
      data[String]("Path"),
      data[String]("ExposedName"),
      data[String]("QualifiedName"),
      data[Boolean]("HasChangedDate"),
      data[Boolean]("UsePaging"),
      data[Int]("PageSize"),
      data[ModelChangeMode]("UpdateMode"),
      data[ModelChangeMode]("InsertMode"),
      data[ModelChangeMode]("DeleteMode"),
      data[ModelReadMode]("ReadMode"),
      data[ModelQueryOptions]("QueryOptions"),
      data[ModelDataEntity]("DataEntity"),
      container)
  }
}

/**
 * Only id and container lack ModelProperty annotations, because apply takes them from its caller
 * rather than from data.
 */
case class ModelPublishedRestResource(id: UUID,
                                      @ModelProperty(name = "Path") path: String,
                                      @ModelProperty(name = "ExposedName") exposedName: String,
                                      @ModelProperty(name = "QualifiedName") qualifiedName: String,
                                      @ModelProperty(name = "HasChangedDate") hasChangedDate: Boolean,
                                      @ModelProperty(name = "UsePaging") usePaging: Boolean,
                                      @ModelProperty(name = "PageSize") pageSize: Int,
                                      @ModelProperty(name = "UpdateMode") updateMode: ModelChangeMode,
                                      @ModelProperty(name = "InsertMode") insertMode: ModelChangeMode,
                                      @ModelProperty(name = "DeleteMode") deleteMode: ModelChangeMode,
                                      @ModelProperty(name = "ReadMode") readMode: ModelReadMode,
                                      @ModelProperty(name = "QueryOptions") queryOptions: ModelQueryOptions,
                                      @ModelProperty(name = "DataEntity") dataEntity: ModelDataEntity,
                                      container: LazyContainer)
  extends ModelPublishedResource

/*
 * Turns a keyed property record into an immutable description of an OData entity source. The
 * companion's apply reads each field out of ModelData by a string key, fixing its type at the
 * call, and takes the id and container directly from its arguments. The case class tags each field
 * read from the data with the key it was read under, and mixes in the query-based source and OData
 * capability traits.
 */
package com.dravivo.integration.model.rest

import java.util.UUID

import com.dravivo.integration.modelstorage.ODataRemoteEntitySourceCapabilities
import com.dravivo.model.domainmodels.ModelQueryBasedRemoteEntitySource
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

object ModelODataRemoteEntitySource {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelODataRemoteEntitySource =
    ModelODataRemoteEntitySource(
      id = id,
      sourceDocument = data.apply[String]("SourceDocument"),
      entityTypeName = data.apply[String]("RemoteName"),
      entitySetName = data.apply[String]("EntitySet"),
      key = data.apply[ModelODataKey]("Key"),
      countable = data.apply[Boolean]("Countable"),
      topSupported = data.apply[Boolean]("TopSupported"),
      skipSupported = data.apply[Boolean]("SkipSupported"),
      creatable = data.apply[Boolean]("CreatableRuntime"),
      sourceDocumentName = data.apply[String]("SourceDocumentName"),
      sourceType = data.apply[String]("SourceType"),
      container = container
    )
}

case class ModelODataRemoteEntitySource(id: UUID,
                                        @ModelProperty(name = "SourceDocument") sourceDocument: String,
                                        @ModelProperty(name = "RemoteName") entityTypeName: String,
                                        @ModelProperty(name = "EntitySet") entitySetName: String,
                                        @ModelProperty(name = "Key") key: ModelODataKey,
                                        @ModelProperty(name = "Countable") countable: Boolean,
                                        @ModelProperty(name = "TopSupported") topSupported: Boolean,
                                        @ModelProperty(name = "SkipSupported") skipSupported: Boolean,
                                        @ModelProperty(name = "CreatableRuntime") creatable: Boolean,
                                        @ModelProperty(name = "SourceDocumentName") sourceDocumentName: String,
                                        @ModelProperty(name = "SourceType") sourceType: String,
                                        container: LazyContainer)
  extends ModelQueryBasedRemoteEntitySource with ODataRemoteEntitySourceCapabilities

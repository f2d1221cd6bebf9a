/*
 * Builds a published web service document from stored model data. The companion apply reads the
 * versioned services, the name and the qualified name by their keys. The case class meets
 * ModelPublishedServiceBase through versionedServices.
 */
package com.dravivo.integration.model.webservices
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelPublishedWebService {
  /**
   * Name and QualifiedName are both Strings, so swapping their keys would compile yet store each
   * value in the other field.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedWebService = ModelPublishedWebService(
    id,
    data("VersionedWebServices"),
    data("Name"),
    data("QualifiedName"),
    container
  )
}

/**
 * elementType names the sequence's element class, which erasure removes from IndexedSeq at
 * runtime.
 */
case class ModelPublishedWebService(id: UUID,
                                    @ModelProperty(name = "VersionedWebServices", elementType = classOf[ModelVersionedService])
                                    versionedServices: IndexedSeq[ModelVersionedService],
                                    @ModelProperty(name = "Name")
                                    name: String,
                                    @ModelProperty(name = "QualifiedName")
                                    qualifiedName: String,
                                    container: LazyContainer) extends ModelPublishedServiceBase

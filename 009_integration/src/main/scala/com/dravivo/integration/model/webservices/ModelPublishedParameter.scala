/*
 * Builds the record for a published microflow parameter from stored model data. The companion
 * apply looks up each field by its property key and passes the results, with the id and container,
 * to the case-class constructor. Each key it reads matches the @ModelProperty name on the field it
 * fills.
 */
package com.dravivo.integration.model.webservices
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

object ModelPublishedParameter {
  /**
   * Arguments are positional. IsOptional and IsNillable are both Booleans, so swapping their keys
   * would still compile but silently exchange the two flags.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPublishedParameter = ModelPublishedParameter(
    id,
    data("MicroflowParameter"),
    data("ElementName"),
    data("IsOptional"),
    data("IsNillable"),
    data("ObjectElementName"),
    data("DataEntity"),
    container
  )
}

/**
 * ElementName fills entityExposedName and ObjectElementName fills entityExposedItemName. The
 * container is passed through as given and is never read from data.
 */
case class ModelPublishedParameter(id: UUID,
                                   @ModelProperty(name = "MicroflowParameter")
                                   parameter: String,
                                   @ModelProperty(name = "ElementName")
                                   entityExposedName: String,
                                   @ModelProperty(name = "IsOptional")
                                   isOptional: Boolean,
                                   @ModelProperty(name = "IsNillable")
                                   isNillable: Boolean,
                                   @ModelProperty(name = "ObjectElementName")
                                   entityExposedItemName: String,
                                   @ModelProperty(name = "DataEntity")
                                   dataEntity: ModelDataEntity,
                                   container: LazyContainer) extends ModelElement

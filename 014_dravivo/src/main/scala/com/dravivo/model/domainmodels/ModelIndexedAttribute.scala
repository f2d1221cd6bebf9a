/*
 * Describes one entry of an index: which attribute it covers, its indexed type and its sort
 * direction, built from ModelData by the companion apply using the same property names the fields
 * declare.
 */
package com.dravivo.model.domainmodels

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelIndexedAttribute {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelIndexedAttribute = {
    new ModelIndexedAttribute(
      id,
      data[ModelIndexedAttributeType]("Type"),
      data[ModelAttribute]("AttributePointer"),
      data[Boolean]("Ascending"),
      container
    )
  }
}

/**
 * Only AttributePointer sets isPointer = true; Type and Ascending are plain named properties.
 */
case class ModelIndexedAttribute(id: UUID,
                                 @(ModelProperty @field)(name = "Type") `type`: ModelIndexedAttributeType,
                                 @(ModelProperty @field)(name = "AttributePointer", isPointer = true) attribute: ModelAttribute,
                                 @(ModelProperty @field)(name = "Ascending") ascending: Boolean,
                                 container: LazyContainer) extends ModelElement

package com.dravivo.model.domainmodels

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData}

object ModelHashedStringAttributeType {
  // This attribute type carries no stored properties, so the model data is not read
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHashedStringAttributeType = {
    new ModelHashedStringAttributeType(id, container)
  }
}

/**
 * Equality and hashing cover only id and container, since this type holds no other properties.
 */
case class ModelHashedStringAttributeType(id: UUID, container: LazyContainer) extends ModelAttributeType

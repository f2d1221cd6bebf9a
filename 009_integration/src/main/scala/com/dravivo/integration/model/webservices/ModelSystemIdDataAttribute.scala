/*
 * Builds the ID member of a model from a stored ModelData record: the companion reads five named
 * properties, and the case class keeps them together with the UUID and the LazyContainer as a
 * ModelDataMember.
 */
package com.dravivo.integration.model.webservices

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import scala.annotation.meta.field

/**
  * Special case of dataMember, the ID
  */
object ModelSystemIdDataAttribute {

  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSystemIdDataAttribute = {
    // This resolves to the compiler-generated seven-argument apply, not to this three-argument
    // overload, so there is no recursion.
    ModelSystemIdDataAttribute(
      id,
      data[String]("ElementName"),
      data[Boolean]("IsOptional"),
      data[Boolean]("IsNillable"),
      data[Boolean]("IsKey"),
      data[Boolean]("IsWritable"),
      container
    )
  }
}

case class ModelSystemIdDataAttribute(id: UUID,
                                      @(ModelProperty @field)(name = "ElementName") exposedName: String,
                                      @(ModelProperty @field)(name = "IsOptional") isOptional: Boolean,
                                      @(ModelProperty @field)(name = "IsNillable") isNillable: Boolean,
                                      @(ModelProperty @field)(name = "IsKey") isKey: Boolean,
                                      @(ModelProperty @field)(name = "IsWritable") isWritable: Boolean,
                                      container: LazyContainer
                                     ) extends ModelDataMember

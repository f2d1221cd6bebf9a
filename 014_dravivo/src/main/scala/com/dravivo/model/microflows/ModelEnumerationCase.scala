/*
 * Models a case value that pairs an enumeration value with its string representation, each stored
 * under an annotated property name and rebuilt from ModelData by the companion apply.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import scala.annotation.meta.field

case class ModelEnumerationCase(
                                 override val id: UUID,
                                 @(ModelProperty @field)(name = "Value") value: String,
                                 @(ModelProperty @field)(name = "StringRepresentation") override val stringRepresentation: String,
                                 override val container: LazyContainer
                               ) extends
  ModelCaseValue

object ModelEnumerationCase {
  /**
   * Both properties are String, so reading Value before StringRepresentation must follow
   * constructor order or the two fields would silently swap.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelEnumerationCase = {
    ModelEnumerationCase(
      id,
      data[String]("Value"),
      data[String]("StringRepresentation"),
      container
    )
  }
}

/*
 * Describes a case value holding a value and its string representation under keys Value and
 * StringRepresentation; the companion apply builds it from model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelInheritanceCase(
  id: UUID,
  @(ModelProperty @field)(name = "Value")
  value: String,
  @(ModelProperty @field)(name = "StringRepresentation")
  stringRepresentation: String,
  container: LazyContainer
) extends ModelCaseValue

object ModelInheritanceCase {
  /**
   * Values are passed in constructor order, with id first and container last.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelInheritanceCase = {
    new ModelInheritanceCase(
      id,
      data("Value"),
      data("StringRepresentation"),
      container
    )
  }
}

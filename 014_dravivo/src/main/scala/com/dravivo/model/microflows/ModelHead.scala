/*
 * Describes a list operation that stores one property, the list variable name under key ListName;
 * the companion apply fills it from model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelHead(
  id: UUID,
  @(ModelProperty @field)(name = "ListName")
  listVariableName: String,
  container: LazyContainer
) extends ModelListOperation

object ModelHead {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelHead = {
    new ModelHead(
      id,
      data("ListName"),
      container
    )
  }
}

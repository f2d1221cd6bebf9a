/*
 * Models a list-equality operation between a list variable and a second list or object variable.
 * Both are names read as strings from the stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import scala.annotation.meta.field

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

/**
 * The stored keys "SecondListOrObjectName" and "ListName" differ from the field names, so the
 * annotations and apply must use the same keys.
 */
case class ModelListEquals(override val id: UUID, @(ModelProperty @field)(name = "SecondListOrObjectName") override val secondListOrObjectVariableName: String, @(ModelProperty @field)(name = "ListName") override val listVariableName: String, override val container: LazyContainer) extends ModelBinaryListOperation

object ModelListEquals {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelListEquals = new ModelListEquals(id = id,
      secondListOrObjectVariableName = data[String]("SecondListOrObjectName"), listVariableName = data[String]("ListName"),
      container = container)
}

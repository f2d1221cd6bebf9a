/*
 * Describes a binary list operation over two variable names, a list and a second list or object.
 * The companion factory builds it from stored model data.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelContains(id: UUID,
                         @ModelProperty(name = "SecondListOrObjectName")
                         secondListOrObjectVariableName: String,
                         @ModelProperty(name = "ListName")
                         listVariableName: String,
                         container: LazyContainer)
  extends ModelBinaryListOperation

object ModelContains {
  /**
   * Each lookup uses the annotation's key, not the field name; for example,
   * secondListOrObjectVariableName is read from SecondListOrObjectName.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    new ModelContains(id,
                      data[String]("SecondListOrObjectName"),
                      data[String]("ListName"),
                      container)
}

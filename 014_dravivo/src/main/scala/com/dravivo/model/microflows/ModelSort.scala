/*
 * Builds a sort list operation from stored model data by reading its sort items and list variable
 * name by key.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

import java.util.UUID

object ModelSort {
  /**
   * Each key string must match the ModelProperty names below.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSort =
    ModelSort(
      id,
      data[ModelSortItemList]("Sortings"),
      data[String]("ListName"),
      container
    )
}

case class ModelSort(id: UUID,
                     @ModelProperty(name = "Sortings") sortItemList: ModelSortItemList,
                     @ModelProperty(name = "ListName") listVariableName: String,
                     container: LazyContainer) extends ModelListOperation

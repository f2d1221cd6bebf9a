/*
 * Builds one sort item, an attribute path plus a sort order, from stored model data by key.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

object ModelSortItem {
  /**
   * The arguments follow the case class field order, and each key must match its field's
   * annotation.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelSortItem =
    ModelSortItem(
      id,
      data[String]("AttributePath"),
      data[ModelSortOrderEnum]("SortOrder"),
      container
    )
}

case class ModelSortItem(id: UUID,
                         @ModelProperty(name = "AttributePath") attributePath: String,
                         @ModelProperty(name = "SortOrder") sortOrder: ModelSortOrderEnum,
                         container: LazyContainer) extends ModelElement

/*
 * Builds one sort entry of a grid's sort bar from stored model data: the attribute path to sort on
 * and its direction.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}
import com.dravivo.webui.model.forms.ModelSortDirection

object ModelGridSortItem {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGridSortItem = ModelGridSortItem(
    id = id,
    attributePath = data[String]("AttributePath"),
    sortOrder = data[ModelSortDirection]("SortOrder"),
    container = container
  )
}

case class ModelGridSortItem(id: UUID,
                        @ModelProperty(name = "AttributePath") attributePath: String,
                        @ModelProperty(name = "SortOrder") sortOrder: ModelSortDirection,
                        container: LazyContainer) extends ModelElement

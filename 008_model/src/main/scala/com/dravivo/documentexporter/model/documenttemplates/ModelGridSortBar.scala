/*
 * Builds a grid's sort bar from stored model data as an ordered sequence of sort items, read under
 * the key its property annotation names.
 */
package com.dravivo.documentexporter.model.documenttemplates

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelGridSortBar {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelGridSortBar = ModelGridSortBar(
    id = id,
    sortItems = data[IndexedSeq[ModelGridSortItem]]("SortItems"),
    container = container
  )
}

/**
 * elementType names the element class because the sequence's type argument is erased at runtime.
 */
case class ModelGridSortBar(id: UUID,
                            @ModelProperty(name = "SortItems", elementType = classOf[ModelGridSortItem]) sortItems: IndexedSeq[ModelGridSortItem],
                            container: LazyContainer) extends ModelElement

/*
 * Models a list of sort items with an id and container, built from stored model data.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

case class ModelSortItemList(id: UUID, @ModelProperty(name = "Sortings", elementType = classOf[ModelSortItem]) items: IndexedSeq[ModelSortItem], container: LazyContainer) extends ModelElement
object ModelSortItemList {
  def apply(id: UUID, container:LazyContainer, data: ModelData): ModelSortItemList = {
    // The "Sortings" key matches the ModelProperty name annotated on items.
    ModelSortItemList( id, data("Sortings"), container )
  }
}

/*
 * Builds a grid sort bar from stored model data, holding an ordered list of sort items read under
 * one property key.
 */
package com.dravivo.webui.model.forms

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

object ModelGridSortBar {
  def apply(id : UUID, container : LazyContainer, data : ModelData) =
    new ModelGridSortBar(id,
                         data("SortItems"),
                         container)
}
/**
 * elementType names ModelGridSortItem, the element class of sortItems, which the generic
 * IndexedSeq type does not keep at runtime.
 */
case class ModelGridSortBar(id: UUID,
                            @ModelProperty(name = "SortItems", elementType = classOf[ModelGridSortItem]) sortItems: IndexedSeq[ModelGridSortItem],
                            container: LazyContainer) extends ModelElement

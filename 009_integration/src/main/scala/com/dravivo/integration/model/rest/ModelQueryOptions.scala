/*
 * Builds a query-options model element from stored model data by reading three boolean flags under
 * the same keys that the case class fields' @ModelProperty annotations name, keeping id and
 * container unchanged.
 */
package com.dravivo.integration.model.rest

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import java.util.UUID

object ModelQueryOptions {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelQueryOptions = {
    // Construction is positional, so the argument order must match the fields: countable,
    // topSupported, skipSupported.
    new ModelQueryOptions(
      id,
      data[Boolean]("Countable"),
      data[Boolean]("TopSupported"),
      data[Boolean]("SkipSupported"),
      container
    )
  }
}

case class ModelQueryOptions(
    id: UUID,
    @ModelProperty(name = "Countable") countable: Boolean,
    @ModelProperty(name = "TopSupported") topSupported: Boolean,
    @ModelProperty(name = "SkipSupported") skipSupported: Boolean,
    container: LazyContainer)
  extends ModelElement

/*
 * Builds a ModelNoCase case value from stored model data; the companion apply reads only the
 * StringRepresentation property and passes it, with the id and container, to the constructor.
 */
package com.dravivo.model.microflows

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import java.util.UUID

object ModelNoCase {

  def apply(
      id: UUID,
      container: LazyContainer,
      data: ModelData
  ): ModelNoCase = {
    ModelNoCase(
      id,
      data("StringRepresentation"),
      container
    )
  }

}

case class ModelNoCase(
    override val id: UUID,
    @ModelProperty(name = "StringRepresentation") override val stringRepresentation: String,
    override val container: LazyContainer
) extends ModelCaseValue

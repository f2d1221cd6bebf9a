/*
 * Describes a URL segment that points at one attribute of a microflow parameter, both given as
 * strings, and builds it from stored model data through its companion.
 */
package com.dravivo.model.microflows

import java.util.UUID

import com.dravivo.model.url.ModelUrlSegment
import com.dravivo.modelstorage._

case class ModelMicroflowParameterAttributeUrlSegment(
  val id: UUID,
  @ModelProperty(name = "MicroflowParameter") val microflowParameter: String,
  @ModelProperty(name = "Attribute") val attribute: String,

  val container: LazyContainer
) extends ModelUrlSegment

object ModelMicroflowParameterAttributeUrlSegment {

  /**
   * Reads each string field by the same key its annotation names; the arguments follow the
   * constructor order, with id first and container last.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelMicroflowParameterAttributeUrlSegment =
    new ModelMicroflowParameterAttributeUrlSegment(
      id,
      data("MicroflowParameter"),
      data("Attribute"),
      container
    )
}

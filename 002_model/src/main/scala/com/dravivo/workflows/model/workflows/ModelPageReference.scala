/*
 * Describes a named page reference with ordered parameter mappings and a form location, rebuilt
 * from stored model data.
 */
package com.dravivo.workflows.model.workflows

import java.util.UUID

import com.dravivo.modelstorage._
import com.dravivo.webui.model.forms.ModelFormLocation

case class ModelPageReference(id: UUID,
  @ModelProperty(name = "Page") page: String,
  @ModelProperty(name = "Parameters", elementType = classOf[ModelPageParameterMapping]) parameters: IndexedSeq[ModelPageParameterMapping],
  @ModelProperty(name = "Location") location: ModelFormLocation,
  container: LazyContainer) extends ModelElement

object ModelPageReference {
  def apply(id: UUID, container: LazyContainer, data: ModelData) = {
    new ModelPageReference(id,
      page = data[String]("Page"),
      parameters = data[IndexedSeq[ModelPageParameterMapping]]("Parameters"),
      location = data[ModelFormLocation]("Location"),
      container
    )
  }
}

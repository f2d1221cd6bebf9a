/*
 * Holds a model element's page settings as an immutable case class built from stored ModelData.
 * The companion's apply reads each property under the same key its @ModelProperty annotation
 * declares, then passes the id and container through unchanged.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.{ModelElement, LazyContainer, ModelData, ModelProperty}
import java.util.UUID
import com.dravivo.model.microflows.ModelTextTemplate

case class ModelPageSettings(id: UUID,
                             @ModelProperty(name = "Form") page: String,
                             @ModelProperty(name = "TitleOverride") titleOverride: Option[ModelTextTemplate],
                             @ModelProperty(name = "Location") location: ModelFormLocation,
                             @ModelProperty(name = "ParameterMappings", elementType = classOf[ModelPageParameterMapping]) parameterMappings: IndexedSeq[ModelPageParameterMapping],
                             container: LazyContainer) extends ModelElement

object ModelPageSettings {

  /**
   * Lookup keys here must stay identical to the annotation names on the constructor, and the typed
   * reads follow constructor order, so renaming or reordering a property means editing both
   * places.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelPageSettings = ModelPageSettings(id, data[String]("Form"), data[Option[ModelTextTemplate]]("TitleOverride"), data[ModelFormLocation]("Location"), data[IndexedSeq[ModelPageParameterMapping]]("ParameterMappings"), container)
}

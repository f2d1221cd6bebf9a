/*
 * Models a URL segment that names an attribute of a page parameter, storing both as plain strings
 * that the companion's apply reads from ModelData.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}
import com.dravivo.model.url.ModelUrlSegment
import java.util.UUID

case class ModelParameterAttributeUrlSegment(id: UUID,
                                             @ModelProperty(name = "PageParameter") pageParameter: String,
                                             @ModelProperty(name = "Attribute") attribute: String,
                                             container: LazyContainer)
  extends ModelUrlSegment

object ModelParameterAttributeUrlSegment {

  /**
   * The keys "PageParameter" and "Attribute" mirror the constructor annotations, while the
   * container is kept as given rather than read from the data.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelParameterAttributeUrlSegment = ModelParameterAttributeUrlSegment(id, data[String]("PageParameter"), data[String]("Attribute"), container)
}

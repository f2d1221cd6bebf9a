/*
 * URL segment that keeps a microflow parameter string next to its id and container.
 */
package com.dravivo.model.microflows

import com.dravivo.model.url._
import com.dravivo.modelstorage._

case class ModelParameterIdUrlSegment(override val id: _root_.java.util.UUID, @ModelProperty(name = "MicroflowParameter") microflowParameter: String, override val container: LazyContainer) extends ModelUrlSegment
object ModelParameterIdUrlSegment {
  /**
   * Builds the segment from stored data by reading the "MicroflowParameter" entry as a String.
   */
  def apply(id: _root_.java.util.UUID, container: LazyContainer, data: ModelData): ModelParameterIdUrlSegment = new ModelParameterIdUrlSegment(id, data[String]("MicroflowParameter"), container)
}

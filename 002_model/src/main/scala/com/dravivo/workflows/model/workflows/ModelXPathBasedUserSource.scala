/*
 * User source defined by a constraint string written as XPath, built directly or from stored model
 * data through the companion factory.
 */
package com.dravivo.workflows.model.workflows

import java.util._

import com.dravivo.modelstorage._

case class ModelXPathBasedUserSource(
  id: UUID,
        @ModelProperty(name = "XPathConstraint")
  xPathConstraint: String,
  container: LazyContainer
) extends ModelUserSource {
}

object ModelXPathBasedUserSource {
  /**
   * Reads the string under "XPathConstraint" and keeps it as is, without parsing or checking it
   * here.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelXPathBasedUserSource = ModelXPathBasedUserSource(
    id = id,
               container = container,
               xPathConstraint = data[String]("XPathConstraint")
  )
}

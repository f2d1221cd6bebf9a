/*
 * Builds a home page model element from ModelData. The Page and Microflow keys are read into
 * matching fields, and the element satisfies ModelHomePageBase.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage._

import java.util.UUID

object ModelHomePage {
  def apply(id: UUID, container: LazyContainer, data: ModelData) =
    // Both targets are typed Option[String], so either may be left empty.
    new ModelHomePage(
      id,
      data[Option[String]]("Page"),
      data[Option[String]]("Microflow"),
      container
    )
}

case class ModelHomePage(id: UUID,
                         @ModelProperty(name = "Page") page: Option[String],
                         @ModelProperty(name = "Microflow") microflow: Option[String],
                         container: LazyContainer)
  extends ModelHomePageBase

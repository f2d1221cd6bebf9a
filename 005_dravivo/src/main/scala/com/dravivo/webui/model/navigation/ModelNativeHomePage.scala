/*
 * Builds a native home page element from ModelData, keeping the id and container alongside the
 * HomePagePage value.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage._

import java.util.UUID

object ModelNativeHomePage {
  def apply(id: UUID, container: LazyContainer, data: com.dravivo.modelstorage.ModelData) = {
    // HomePagePage is read as a plain String, unlike the Option-typed targets of ModelHomePage.
    new ModelNativeHomePage(id, data[String]("HomePagePage"), container)
  }
}

case class ModelNativeHomePage(id: UUID,
                               @ModelProperty(name = "HomePagePage") homePagePage: String,
                               container: LazyContainer) extends ModelNativeHomePageBase

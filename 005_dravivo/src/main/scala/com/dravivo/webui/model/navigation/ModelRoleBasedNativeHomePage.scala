/*
 * Builds a native home page entry from stored model data. Unlike the web role-based entry, the
 * user role here is optional and the home page name is required.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage.LazyContainer
import java.util.UUID
import com.dravivo.modelstorage.ModelData
import com.dravivo.modelstorage.ModelProperty

object ModelRoleBasedNativeHomePage {
  /**
   * Reads the role as an Option and HomePagePage as a plain String, matching the field types
   * declared below.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRoleBasedNativeHomePage = {
    ModelRoleBasedNativeHomePage(
      id,
      data[Option[String]]("UserRole"),
      data[String]("HomePagePage"),
      container
    )
  }
}

case class ModelRoleBasedNativeHomePage(
  id:                      UUID,
  @ModelProperty(name = "UserRole") userRole:            Option[String],
  @ModelProperty(name = "HomePagePage") homePagePage:       String,
  container:               LazyContainer) extends ModelNativeHomePageBase

/*
 * Builds a home page entry tied to one user role from stored model data. The role is read as a
 * required string, while the page and the microflow are each optional.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage.LazyContainer
import java.util.UUID
import com.dravivo.modelstorage.ModelData
import com.dravivo.modelstorage.ModelProperty

object ModelRoleBasedHomePage {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelRoleBasedHomePage = {
    ModelRoleBasedHomePage(
      id,
      data[String]("UserRole"),
      data[Option[String]]("Page"),
      data[Option[String]]("Microflow"),
      container
    )
  }
}

/**
 * Because it extends ModelHomePageBase, it can be used wherever that base type is expected. Each
 * annotation name must equal the key read in apply.
 */
case class ModelRoleBasedHomePage(
  id:                      UUID,
  @ModelProperty(name = "UserRole") userRole:            String,
  @ModelProperty(name = "Page") page:                Option[String],
  @ModelProperty(name = "Microflow") microflow:           Option[String],
  container:               LazyContainer) extends ModelHomePageBase

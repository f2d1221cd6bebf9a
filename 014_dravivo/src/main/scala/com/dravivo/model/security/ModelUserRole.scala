/*
 * User role model element holding its GUID, name, description, system-administrator flag, the role
 * names it may manage, its module role names, and whether it may manage users who have no role.
 */
package com.dravivo.model.security

import java.util.UUID

import com.dravivo.modelstorage.ModelElement
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelUserRole(
    id: UUID,
    @ModelProperty(name = "GUID") guid: UUID,
    @ModelProperty(name = "Name") name: String,
    @ModelProperty(name = "Description") description: String,
    @ModelProperty(name = "IsSystemAdministrator") isSystemAdministrator: Boolean,
    @ModelProperty(name = "ManageableRoles", elementType = classOf[String]) manageableRoles: IndexedSeq[String],
    @ModelProperty(name = "ModuleRoles", elementType = classOf[String]) moduleRoles: IndexedSeq[String],
    @ModelProperty(name = "ManageUsersWithoutRoles") manageUsersWithoutRoles: Boolean,
    container: LazyContainer)
  extends ModelElement

object ModelUserRole {
  /**
   * Reads each value by its ModelProperty name; absent lists arrive as empty vectors and absent
   * flags as false.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelUserRole = ModelUserRole(id,
    data[UUID]("GUID"),
    data[String]("Name"),
    data[String]("Description"),
    data[Boolean]("IsSystemAdministrator"),
    data[IndexedSeq[String]]("ManageableRoles"),
    data[IndexedSeq[String]]("ModuleRoles"),
    data[Boolean]("ManageUsersWithoutRoles"),
    container)
}

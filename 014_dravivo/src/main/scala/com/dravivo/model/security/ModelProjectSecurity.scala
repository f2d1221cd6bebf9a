/*
 * Project security document holding the security level, the administrator and guest role names,
 * the guest and demo-user switches, the demo users, the roles and the password policy. The
 * companion apply takes the values the loader read by ModelProperty name, and the get methods
 * return fields unchanged.
 */
package com.dravivo.model.security

import java.util.UUID

import com.dravivo.model.projects.ModelProjectDocument
import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelProperty}

case class ModelProjectSecurity(
    id: UUID,
    @ModelProperty(name = "SecurityLevel") securityLevel: ModelSecurityLevel,
    @ModelProperty(name = "AdminUserName") adminUserName: String,
    @ModelProperty(name = "AdminUserRoleName") adminUserRoleName: String,
    @ModelProperty(name = "GuestUserRoleName") guestUserRoleName: String,
    @ModelProperty(name = "EnableGuestAccess") enableGuestAccess: Boolean,
    @ModelProperty(name = "EnableDemoUsers") enableDemoUsers: Boolean,
    @ModelProperty(name = "DemoUsers", elementType = classOf[ModelDemoUserImpl]) demoUsers: IndexedSeq[ModelDemoUserImpl],
    @ModelProperty(name = "UserRoles", elementType = classOf[ModelUserRole]) userRoles: IndexedSeq[ModelUserRole],
    @ModelProperty(name = "PasswordPolicySettings") passwordPolicySettings: ModelPasswordPolicySettings,
    container: LazyContainer)
  extends ModelProjectDocument {
  /**
   * Rebuilt on each call; if two roles share a name, toMap keeps the later one, so roles Admin,
   * User, Admin map Admin to the third.
   */
  def userRolesByName: Map[String, ModelUserRole] = userRoles.map(r => r.name -> r).toMap
  def getSecurityLevel: ModelSecurityLevel = securityLevel
  def getAdminUserName: String = adminUserName
  def getAdminUserRoleName: String = adminUserRoleName
  def getGuestUserRoleName: String = guestUserRoleName
  def getEnableGuestAccess: Boolean = enableGuestAccess
}

object ModelProjectSecurity {
  /**
   * Argument order must follow the constructor's, and keys must match the ModelProperty names, or
   * the lookup in data throws.
   */
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelProjectSecurity = ModelProjectSecurity(id,
    data[ModelSecurityLevel]("SecurityLevel"),
    data[String]("AdminUserName"),
    data[String]("AdminUserRoleName"),
    data[String]("GuestUserRoleName"),
    data[Boolean]("EnableGuestAccess"),
    data[Boolean]("EnableDemoUsers"),
    data[IndexedSeq[ModelDemoUserImpl]]("DemoUsers"),
    data[IndexedSeq[ModelUserRole]]("UserRoles"),
    data[ModelPasswordPolicySettings]("PasswordPolicySettings"),
    container)
}

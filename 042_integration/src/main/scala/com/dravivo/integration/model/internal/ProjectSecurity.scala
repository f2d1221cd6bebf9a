/*
 * Decides access by comparing allowed role names with the roles of the context's session user; the
 * microflow and service overloads only pick the role list and delegate.
 */
package com.dravivo.integration.model.internal

import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.model.security.{ModelProjectSecurity, ModelSecurityLevel}
import com.dravivo.systemwideinterfaces.core.IContext

import scala.jdk.CollectionConverters._

/** Checks whether the user of a context holds one of the module roles allowed on a microflow or service. */
class ProjectSecurity(security: ModelProjectSecurity) {
  def hasAccess(context: IContext, microflow: ModelMicroflow): Boolean = hasAccess(context, microflow.allowedUserRoles)

  def hasAccess(context: IContext, service: PublishedODataService): Boolean = hasAccess(context, service.roles)

  def hasAccess(context: IContext, allowedRoles: Iterable[String]): Boolean =
    // With the CHECKNOTHING security level or a sudo context, access is granted before any session
    // is looked at.
    security.getSecurityLevel == ModelSecurityLevel.CHECKNOTHING || context.isSudo || {
      // Without a session the user has no roles, so access is denied. An allowed name matches
      // either a user role itself or a module role of one of the user's roles. Example: a user
      // role mapped to Shop.Manager passes a check that lists Shop.Manager; user roles unknown to
      // the project add no module roles.
      val userRoles = Option(context.getSession).fold(Set.empty[String])(_.getUserRolesNames.asScala.toSet)
      val moduleRoles = userRoles.flatMap(r => security.userRolesByName.get(r).fold(Seq.empty[String])(_.moduleRoles))
      allowedRoles.exists(r => userRoles(r) || moduleRoles(r))
    }
}

/*
 * A user is an administrator when any of its role names maps, in the project model, to a role
 * flagged as system administrator; unknown role names are ignored.
 */
package com.dravivo.basis.session

import com.dravivo.modelstorage.ProjectModelStore
import scala.jdk.CollectionConverters.SetHasAsScala

private[session] object UserUtil {

  def isAdmin(user: User, projectModelStore: ProjectModelStore): Boolean = {
    val projectUserRoles = projectModelStore.userRoles
    user.getUserRoleNames.asScala.exists(userRoleName => {
      projectUserRoles.get(userRoleName).exists(_.isSystemAdministrator)
    })
  }
}

/*
 * Picks the role names that apply in a project model: all of its user roles when security is
 * CHECKNOTHING, otherwise the roles passed in.
 */
package com.dravivo.util.roles

import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.modelstorage.ProjectModelStore
import java.{util => ju}

object RolesUtil {

  def getActualRoles(projectModelStore: ProjectModelStore, specificRoles: ju.List[String]): ju.Set[String] = {
    if (projectModelStore.getSecurity.getSecurityLevel == ModelSecurityLevel.CHECKNOTHING)
      projectModelStore.getUserRoles.keySet
    else
      // Copying into a HashSet drops duplicates, so [a, a, b] yields {a, b}.
      new ju.HashSet[String](specificRoles)
  }
}

/*
 * Decides from the session's role names whether the current client may run an action, and a sudo
 * context is allowed in every case.
 */
package com.dravivo.webui.actions.client

import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.model.security.ModelSecurityLevel._
import scala.jdk.CollectionConverters._

object RoleUtil {
  def executionAllowed(
    webUI: WebUI,
    context: ClientContext,
    userRoleSets: List[List[String]]
  ): Boolean = {
    val sessionRoles = context.getSession.getUserRolesNames.asScala

    val modelStore: ProjectModelStore = webUI.getModelStore
    modelStore.getSecurity.securityLevel match {
      case CHECKNOTHING =>
        val allowedRoles = modelStore.userRoles.keySet
        context.isSudo ||
          allowedRoles.exists(sessionRoles)
      case _ =>
        context.isSudo ||
          userRoleSets
            .exists(roleSet => roleSet.toSet.intersect(sessionRoles).size == roleSet.size)
    }
  }
}

package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IUser}

/**
 * The privileged session of the runtime itself: no user, no roles, and every context it creates is sudo.
 * Closing it destroys it.
 */
class SystemSession(component: LocalComponent)
    extends Session(component, RandomUuid.strongUuid, true) with AutoCloseable {
  override protected def cleanup(): Unit = sessionObject = null

  override def close(): Unit = destroy()

  override def getReadOnlyHashKey: String = null
  override def getCsrfToken(): String = null
  override def getUser(context: IContext): IUser = null
  override def getUserName(): String = null
  override def getUserId(): IDravivoIdentifier = null
  override def getUserRolesNames(): java.util.Set[String] = java.util.Collections.emptySet()
  override def getGrantableRoleNames(): java.util.Set[String] = java.util.Collections.emptySet()
}

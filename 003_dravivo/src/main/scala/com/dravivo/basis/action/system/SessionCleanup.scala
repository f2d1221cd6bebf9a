/*
 * Destroys a session through the component's session manager with the configured cluster-manager
 * query timeout, and logs any exception instead of rethrowing, so the caller carries on after a
 * failed destroy.
 */
package com.dravivo.basis.action.system

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.session.UserSession
import com.dravivo.logging.ILogNode

trait SessionCleanup {
  val component: LocalComponent
  val logger: ILogNode

  def destroySession(session: UserSession): Unit = {
    try {
      component.sessionManager.destroy(session,component.configuration.getClusterManagerQueryTimeout)
    } catch {
      case e: Exception => logger.error(s"Cluster manager failed to destroy session '${session.getId}', probably caused by a lock or running transaction on the database.", e)
    }
  }
}

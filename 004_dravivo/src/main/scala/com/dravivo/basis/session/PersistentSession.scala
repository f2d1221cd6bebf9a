/*
 * Keeps a user session mirrored in a stored session object. One constructor rebuilds a session
 * from a stored object, and another creates a fresh session for a user and commits its object at
 * once. Changes to the user or the long-lived flag are committed right away, and deletion also
 * removes the stored object. Revalidation goes through a session validator with a ten-second
 * timeout.
 */
package com.dravivo.basis.session

import java.util.UUID

import com.dravivo.basis.component.LocalComponent
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.concurrent.duration._

class PersistentSession private[session] (
    component: LocalComponent,
    initialId: UUID,
    csrfToken: String,
    readOnlyHashKey: String,
    longLived: Boolean
) extends UserSession(component, initialId, csrfToken, readOnlyHashKey, longLived) {
  /**
   * The configured validation timeout is read as milliseconds.
   */
  private val sessionValidator =
    new SessionValidator(core, this, getComponent.configuration.getSessionValidationTimeout.millis, logger)

  /**
   * Reads the id, CSRF token, read-only hash key and long-lived flag from the stored object, then
   * reloads the user from the System.Session_User reference. The stored SessionId must be a valid
   * UUID string, or UUID.fromString throws.
   */
  private def this(component: LocalComponent, sessionObject: IDravivoObject, systemSudoContext: IContext) = {
    this(
      component,
      UUID.fromString(
        sessionObject.getValue(systemSudoContext, "SessionId").asInstanceOf[String]
      ),
      sessionObject.getValue(systemSudoContext, "CSRFToken").asInstanceOf[String],
      sessionObject.getValue(systemSudoContext, "ReadOnlyHashKey").asInstanceOf[String],
      sessionObject.getValue(systemSudoContext, "LongLived").asInstanceOf[Boolean]
    )

    this.sessionObject = sessionObject
    val userId = sessionObject.getValue(systemSudoContext, "System.Session_User").asInstanceOf[IDravivoIdentifier]
    this.user = new User(component, systemSudoContext, this.core.retrieveId(systemSudoContext, userId))

    initUser(component, this.user)
  }

  /**
   * A new system context is created to read the stored object.
   */
  private[session] def this(component: LocalComponent, sessionObject: IDravivoObject) = {
    this(
      component,
      sessionObject,
      component.createSystemContext()
    )
  }

  /**
   * A new session gets a random id, CSRF token and read-only hash key, and starts short-lived. The
   * commit saves the sessionObject field, so it must run after createSessionObject.
   */
  private[session] def this(component: LocalComponent, user: User) = {
    this(
      component,
      RandomUuid.strongUuid,
      RandomUuid.strongUuid.toString,
      RandomUuid.strongUuid.toString,
      false
    )
    val sudoContext = this.initUser(component, user)
    this.createSessionObject(sudoContext)
    core.commit(sudoContext, sessionObject)
  }

  override private[session] def associateWithUser(user: User): Unit = {
    super.associateWithUser(user)
    core.commit(createSudoContext(), sessionObject)
  }

  override def setLongLived(value: Boolean): Unit = {
    super.setLongLived(value)
    core.commit(createSudoContext(), sessionObject)
  }

  override private[session] def deleteFromStorage(sudoContext: IContext, queryTimeout: Int): Unit = {
    super.deleteFromStorage(sudoContext, queryTimeout)
    core.delete(sudoContext, queryTimeout, sessionObject)
  }

  override def keepAlive(): Unit = {
    // The stored object carries the new LastActive, which the keep-alive update writes to the database.
    setLastActive(createSudoContext(), new java.util.Date)
    component.sessionManager.keepAlive(id, sessionObject)
  }

  /**
   * With immediate set, the session is refreshed if it still exists and the result is unwrapped
   * with get, so a failure there propagates. Otherwise the call goes to the validator's
   * revalidate.
   */
  def revalidate(immediate: Boolean): Boolean =
    if (immediate) sessionValidator.refreshSessionIfExists(10.seconds).get else sessionValidator.revalidate(10.seconds)
}

/*
 * Keeps a user session's state in memory and mirrors it into a stored System.Session object.
 * initUser binds the user and returns a sudo context; createSessionObject then uses that context
 * to instantiate and fill the object, so the two run in that order. Later changes to the user
 * association, id or long-lived flag write both the field and that object through a fresh sudo
 * context, so sessionObject must already be set. Expiry compares lastActive plus timeout with a
 * given time.
 */
package com.dravivo.basis.session

import java.util.{Date, UUID}

import com.dravivo.basis.component.LocalComponent
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IUser}

import scala.jdk.CollectionConverters._

/**
 * A session of a signed-in or anonymous user, stored as a System.Session object.
 */
abstract class UserSession(component: LocalComponent,
                           initialId: UUID,
                           csrfToken: String,
                           readOnlyHashKey: String,
                           longLived: Boolean)
    extends Session(component, initialId, false) {
  /**
   * Volatile, so a value written by setLongLived is seen by other threads reading isLongLived or
   * timeout.
   */
  @volatile private var longLivedSession = longLived

  /**
   * Binds the user and takes over the user's time zone; returns a sudo context of this session.
   */
  protected[session] def initUser(component: LocalComponent, user: User): IContext = {
    this.user = user
    user.timeZoneObject.foreach(setTimeZone(_))
    createSudoContext()
  }

  protected[session] def createSessionObject(sudoContext: IContext): Unit = {
    sessionObject = core.instantiate(sudoContext, "System.Session")
    sessionObject.setValue(sudoContext, "SessionId", id.toString)
    sessionObject.setValue(sudoContext, "CSRFToken", csrfToken)
    sessionObject.setValue(sudoContext, "ReadOnlyHashKey", readOnlyHashKey)
    sessionObject.setValue(sudoContext, "LongLived", longLivedSession)
    sessionObject.setValue(sudoContext, "LastActive", lastActive)
    // Reads user.getId, so user must be bound by initUser or setUser before this call.
    sessionObject.setValue(sudoContext, "System.Session_User", user.getId)
  }

  private[session] def associateWithUser(user: User): Unit = {
    this.user = user
    sessionObject.setValue(createSudoContext(), "System.Session_User", user.getId)
  }

  private[session] def setUser(user: User): Unit = this.user = user

  private[session] def regenerateId(): Unit = {
    // The new id is written to SessionId at once, so the stored object keeps matching the
    // in-memory id.
    id = RandomUuid.strongUuid
    sessionObject.setValue(createSudoContext(), "SessionId", id.toString)
  }

  /** Only a stored session has a row to delete (PersistentSession). */
  private[session] def deleteFromStorage(sudoContext: IContext, queryTimeout: Int): Unit = ()

  override protected def cleanup(): Unit = component.sessionManager.expire(this)

  def setLongLived(value: Boolean): Unit = {
    longLivedSession = value
    sessionObject.setValue(createSudoContext(), "LongLived", value)
  }

  override def isLongLived: Boolean = longLivedSession

  /** Inactivity in milliseconds after which the session expires. */
  def timeout: Long =
    // Long-lived sessions turn the runtime's longLivedSessionTimeout duration into milliseconds;
    // all others take the configured session timeout widened to Long.
    if (longLivedSession) component.runtimeConfiguration.longLivedSessionTimeout.toMillis
    else component.configuration.getSessionTimeout.toLong

  /**
   * Example: with lastActive at 1000 and a timeout of 600000, the session counts as expired only
   * once currentTime passes 601000; exactly 601000 is not yet expired.
   */
  def expired(currentTime: Long): Boolean = lastActive.getTime + timeout < currentTime

  def lastActionExecution: Option[Date] =
    // None when no session object exists yet, or when its stored LastActionExecution is null.
    Option(sessionObject).flatMap(o => Option(o.getValue(createSudoContext(), "LastActionExecution").asInstanceOf[Date]))

  def isAnonymous: Boolean = user.isAnonymous

  override def getCsrfToken(): String = csrfToken
  override def getReadOnlyHashKey: String = readOnlyHashKey
  override def getUser(context: IContext): IUser = user
  override def getUserName(): String = user.getName
  override def getUserId(): IDravivoIdentifier = user.getId
  override def getUserRolesNames(): java.util.Set[String] = user.getUserRoleNames
  override def getGrantableRoleNames(): java.util.Set[String] = user.grantableRoleNames.asJava
}

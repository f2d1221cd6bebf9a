/*
 * Wraps a stored System.User object in typed accessors for its name, password, language, roles,
 * login counters and flags. Each accessor reads or writes a member through the context the wrapper
 * was built with. The companion looks users up by name, rebuilds one from a context's current
 * user, and creates guest users inside a system session that it closes afterwards. Setters only
 * change the object in memory; nothing is stored until commit or commitWithoutEvents runs, and
 * loginSuccessful, loginFailed and createGuestUser call commit themselves. Role names are computed
 * lazily and cached per wrapper, and the role mutators here clear that cache.
 */
package com.dravivo.basis.session

import java.util.Date
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl
import com.dravivo.basis.session.User.CachedUserRoles
import com.dravivo.core.internal.ICore
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, ILanguage, IDravivoIdentifier, IDravivoObject, IUser}
import scala.jdk.CollectionConverters._
import scala.util.Using

object User {
  /**
   * Binds the name as a query variable. More than one match throws, no match gives None, and
   * exactly one match is wrapped with the given context.
   */
  def findUser(component: LocalComponent, context: IContext, userName: String): Option[User] = {
    val usersForUserName = component.core.createXPathQuery("//System.User[Name=$username]").setVariable("username", userName).execute(context).asScala
    if (usersForUserName.size > 1) {
      throw new DravivoRuntimeException(s"UserManager: Incorrect number (${usersForUserName.size}) of user objects found for username '$userName'")
    }
    usersForUserName.headOption.map(new User(component, context, _))
  }

  /**
   * Fetches the context's current user again by its id so the wrapper reflects stored state. Gives
   * None when the context has no current user or that id no longer resolves.
   */
  def refreshedUserFromContext(component: LocalComponent, context: IContext): Option[User] = Option(context.getCurrentUserObject).flatMap(obj => Option(component.core.retrieveId(context, obj.getId)).map(obj => new User(component, context, obj)))

  /**
    * Creates and commits an anonymous guest user with the guest user role.
    */
  def createGuestUser(component: LocalComponent, preferredLanguage: ILanguage): User = {
    Using.resource(new SystemSession(component)) { systemSession =>
      // Every write below goes through this system context, and the user is committed before the
      // session is closed.
      val context = systemSession.createContext
      // Create anonymous user
      val userName = "Anonymous_" + RandomUuid.strongUuid()
      val guestUser = new User(component, context, createUser(component.core, context, userName))
      guestUser.setIsAnonymousUser(true)
      guestUser.setPassword("<guest-user-password>")
      guestUser.setFailedLogins(0)
      guestUser.updateLastLogin()

      // Set user language to the preferred or the default language
      guestUser.fixLanguage(Option(preferredLanguage))

      // Grant guest user guest role
      guestUser.addUserRole(component.configuration.getGuestUserRoleName)

      // Persist changes
      guestUser.commit()

      val logger = component.core.getLogger("Core")
      if (logger.isTraceEnabled) logger.trace("Anonymous user " + userName + " created.")

      guestUser
    }
  }

  /**
   * Only instantiates the object and sets Name; the caller must commit it.
   */
  def createUser(core: ICore, context: IContext, userName: String): IDravivoObject = {
    val userObject = core.instantiate(context, "System.User")
    userObject.setValue(context, "Name", userName)
    userObject
  }

  /**
   * Double-checked lazy cache. The volatile read skips locking once the cache is filled, and the
   * second check inside synchronized makes concurrent first callers compute RoleNames.of only
   * once. Invalidating just clears the field, so the next get recomputes it.
   */
  private class CachedUserRoles(user: IDravivoObject, context: IContext, sessionManager: SessionManager) {

    @volatile private var userRoles: Option[RoleNames] = None

    def get: RoleNames = userRoles.getOrElse(synchronized {
      userRoles.getOrElse {
        val roles = RoleNames.of(user, context, sessionManager)
        userRoles = Some(roles)
        roles
      }
    })

    def invalidate(): Unit = userRoles = None
  }

}

class User(component: LocalComponent, private val context: IContext, private val userObject: IDravivoObject) extends IUser {
  require(userObject != null, "UserObject must not be null.")

  /**
   * Role changes made to the stored object by other means stay invisible until this wrapper's
   * cache is invalidated.
   */
  def userRoleNames: Set[String] = cachedUserRoles.get.roleNames

  /**
    * Returns the user role names of this user
    */
  override def getUserRoleNames(): java.util.Set[String] = userRoleNames.asJava

  def grantableRoleNames: Set[String] = cachedUserRoles.get.grantableRoleNames

  /**
    * Determines whether this user is an administrator. That is, the flag `isSystemAdministrator` is set for
    * one of its user roles.
    */
  def isAdmin: Boolean = UserUtil.isAdmin(this, projectModelStore)

  def setHashedPassword(hash: String): Unit = {
    // Writes the given string directly as the stored hash, whereas setPassword hands the raw value
    // to setValue. The cast requires the Password member to be a DravivoHashStringImpl.
    val pwHash = userObject.getMember(context, "Password").asInstanceOf[DravivoHashStringImpl]
    pwHash.setHashUnsafe(context, hash)
  }

  def setPassword(unhashedValue: String): Unit = userObject.setValue(context, "Password", unhashedValue)

  def verifyPassword(password: String): Boolean = {
    val userPassword = userObject.getMember(context, "Password").asInstanceOf[DravivoHashStringImpl]
    // The check runs under a sudo clone, so it does not depend on the wrapper context's own
    // rights.
    userPassword.verifyValue(context.createSudoClone, password)
  }

  /**
   * Reads and writes with the passed context, not the wrapper's. A role already present is a
   * no-op, and the cache is cleared only when the list actually changes.
   */
  def addUserRole(context: IContext, userRole: IDravivoIdentifier): Unit = {
    val userRoles = userObject.getValue(context, "System.UserRoles").asInstanceOf[java.util.List[IDravivoIdentifier]]
    if (!userRoles.contains(userRole)) {
      userRoles.add(userRole)
      userObject.setValue(context, "System.UserRoles", userRoles)
      cachedUserRoles.invalidate()
    }
  }

  def addUserRole(userRoleName: String): Unit = {
    val userRoleList = core.createXPathQuery("//System.UserRole[Name=$userRole]")
      .setVariable("userRole", userRoleName)
      .execute(context)
    // Zero matches and several matches both throw.
    if (userRoleList.size != 1) throw new DravivoRuntimeException(s"Userrole '$userRoleName' not found")
    addUserRole(context, userRoleList.get(0).getId)
  }

  override def getName(): String = userObject.getValue(context.createSudoClone, "Name").asInstanceOf[String]

  /**
   * Only fills an empty language: the preferred one first, otherwise the i18n default; if both are
   * absent the member stays null. A language that is already stored is never overwritten.
   */
  def fixLanguage(preferredLanguage: Option[ILanguage]): Unit = {
    val languageId = userObject.getValue(context, "System.User_Language").asInstanceOf[IDravivoIdentifier]
    if (languageId == null) {
      val language = preferredLanguage.orElse(Option(i18NProcessor.getDefaultLanguage))
      if (language.isDefined) {
        userObject.setValue(context, "System.User_Language", language.get.getDravivoObject.getId)
      }
    }
  }

  def setActive(active: Boolean): Unit = {
    userObject.setValue(context, "Active", active)
  }

  override def isActive(): java.lang.Boolean = userObject.getValue(context, "Active").asInstanceOf[java.lang.Boolean]

  def setBlocked(blocked: Boolean): Unit = {
    userObject.setValue(context, "Blocked", blocked)
    // BlockedSince gets the current time when blocking and is cleared to null when unblocking.
    userObject.setValue(context, "BlockedSince", Option.when(blocked)(new Date()).orNull)
  }

  override def isBlocked(): java.lang.Boolean = userObject.getValue(context, "Blocked").asInstanceOf[java.lang.Boolean]

  def setFailedLogins(count: Int): Unit = userObject.setValue(context, "FailedLogins", count)

  /**
   * A null stored value unboxes to 0 under this cast.
   */
  def failedLogins: Int = userObject.getValue(context, "FailedLogins").asInstanceOf[Int]

  override def isWebserviceUser(): java.lang.Boolean = userObject.getValue(context, "WebServiceUser").asInstanceOf[java.lang.Boolean]

  def updateLastLogin(): Unit = {
    userObject.setValue(context, "LastLogin", new Date())
  }

  override def getDravivoObject(): IDravivoObject = userObject

  def commit(): Unit = core.commit(context, userObject)

  def commitWithoutEvents(): Unit = core.commitWithoutEvents(context, userObject)

  override def getLanguage(): ILanguage = {
    // With no stored language, falls back to the project model's default language.
    Option(userObject.getValue[AnyRef](context, "System.User_Language")) match {
      case Some(value) => languages.getLanguage(value.asInstanceOf[IDravivoIdentifier])
      case None => languages.getLanguage(projectModelStore.defaultLanguage)
    }
  }

  override def isAnonymous(): java.lang.Boolean = {
    // Reuses the context when it is already sudo rather than cloning it again.
    val sudoContext  = if (context.isSudo) context else context.createSudoClone
    userObject.getValue(sudoContext, "IsAnonymous").asInstanceOf[java.lang.Boolean]
  }

  def setIsAnonymousUser(isAnonymous: Boolean): Unit = {
    userObject.setValue(context, "IsAnonymous", isAnonymous)
  }

  def timeZoneObject: Option[IDravivoObject] = {
    for {
      // Gives None when no time zone is set or its id does not resolve.
      id <- Option(userObject.getValue(context,"System.User_TimeZone").asInstanceOf[IDravivoIdentifier])
      tz <- Option(core.retrieveId(context, id))
    } yield tz
  }

  private val sessionManager : SessionManager = component.sessionManager
  private val core: InternalCore = component.core
  private val i18NProcessor: I18NProcessor = component.i18nModule
  private val languages = component.languages
  private val projectModelStore = component.projectStore
  /**
   * Each wrapper has its own cache, so two User instances for one stored user keep separate role
   * caches.
   */
  private val cachedUserRoles = new CachedUserRoles(userObject, context, sessionManager)

  def getId: IDravivoIdentifier = userObject.getId

  def clearUserRoles(): Unit = clearUserRoles(context)

  def clearUserRoles(context: IContext): Unit = {
    // Replaces the roles with an empty list, using the passed context for the write.
    userObject.setValue(context, "System.UserRoles", List.empty.asJava)
    cachedUserRoles.invalidate()
  }

  /**
   * Resets the failure counter, fills in a missing language, optionally stamps LastLogin, then
   * commits everything at once.
   */
  def loginSuccessful(doUpdateLastLogin: Boolean): Unit = {
    setFailedLogins(0)
    fixLanguage(None)
    if (doUpdateLastLogin) {
      updateLastLogin()
    }
    commit()
  }

  def loginFailed(lockThreshold: Int, block: Boolean ): Unit = {
    // The counter is read back after incrementing. For example, with threshold 3 and block true, a
    // count of 2 becomes 3 and 3 >= 3 blocks the user. With block false the count still rises but
    // the user is never blocked.
    setFailedLogins(failedLogins + 1)
    if (block && failedLogins >= lockThreshold) {
      setBlocked(true)
    }
    commit()
  }
}

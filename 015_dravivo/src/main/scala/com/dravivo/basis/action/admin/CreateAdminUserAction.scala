/*
 * Creates or updates the administrative user for the "create_admin_user" action. The public
 * execute reads the required "password" and an optional "username", then hands off to the private
 * execute. That method checks the runtime state and, outside development mode, password strength.
 * It requires exactly one matching admin role, finds or creates the user, grants the role and
 * commits the password. findUser and createUser are protected and can be overridden.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.member.PasswordStrengthVerifier
import com.dravivo.basis.session.User
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api.{AdminAction, AdminHandlerErrorCode, InfoAdminException}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.json.JSONObject
import com.dravivo.util.hash.HashInfo

class CreateAdminUserAction(component: LocalComponent, runtime: MxRuntime) extends AdminAction("create_admin_user", "Create the administrative user account in a new database") {
  private val configuration: Configuration = runtime.getConfiguration

  override def execute(params: JSONObject): JSONObject = {
    val password = params.getString("password")
    // A missing username becomes None through the null default, so the configured admin user name
    // is used.
    val userName = Option(params.optString("username", null))
    execute(password, userName)
    Object.empty
  }

  private def execute(password: String, userName: Option[String]): Unit = {
    val runtimeState = runtime.getStatus
    // States are compared by ordinal, so any state from STARTING_HAS_CONNECTIONBUS onward passes.
    if (runtimeState.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal) {
      throw new InfoAdminException(AdminHandlerErrorCode.InvalidState)
    }

    implicit val context: IContext = component.core.createSystemContext()

    val adminUserName = userName.getOrElse(configuration.getAdminUserName)
    if (!configuration.isInDevelopment) {
      val verifier = new PasswordStrengthVerifier(component.i18nModule, component.projectStore)
      // A non-null result is the refusal reason; null means the password is accepted.
      Option(verifier.isSecureAdminPassword(context, adminUserName, password)).foreach { error =>
        throw new InfoAdminException(AdminHandlerErrorCode.AdminUser.PasswordRefused(error))
      }
    }

    val adminUserRoles = getAdminUserRoles
    // Zero roles and several roles with the configured name are both rejected.
    if (adminUserRoles.size != 1) {
      runtime.getLogger("Core").warn("Admin user role does not exist. Try starting the runtime first " +
        "so that modeled user roles are synchronized with the database.")
      throw new InfoAdminException(AdminHandlerErrorCode.InvalidState)
    }

    // The argument of getOrElse is evaluated lazily, so createUser runs only when no existing user
    // is found.
    val user = findUser(context, adminUserName).getOrElse(createUser(context, adminUserName))

    val userRoles = user.getDravivoObject.getValue(context, "System.UserRoles").asInstanceOf[java.util.List[_]]
    // Granting the role replaces all of the user's roles and needs a RUNNING runtime. A user who
    // already holds the role skips this, even in earlier states.
    if (!userRoles.contains(adminUserRoles.get(0).getId)) {
      if (runtimeState.ordinal() < RuntimeState.RUNNING.ordinal()) {
        throw new InfoAdminException(AdminHandlerErrorCode.InvalidState)
      }
      user.clearUserRoles()
      user.addUserRole(configuration.getAdminUserRoleName)
    }

    if (configuration.isInDevelopment) {
      user.setHashedPassword(HashInfo.getInstanceByUnhashedValue(configuration, password).hashedValue)
      user.commitWithoutEvents()
    }
    else {
      user.setPassword(password)
      user.commit()
    }
  }

  protected def findUser(context: IContext, name: String) = {
    User.findUser(component, context, name)
  }

  protected def createUser(context: IContext, name: String) = {
    new User(component, context, User.createUser(component.core, context, name))
  }

  private def getAdminUserRoles()(implicit context: IContext): java.util.List[IDravivoObject] = {
    component.core.createXPathQuery(s"//System.UserRole[Name=$$adminUserRoleName]")
      .setVariable("adminUserRoleName", configuration.getAdminUserRoleName)
      .execute(context)
  }
}

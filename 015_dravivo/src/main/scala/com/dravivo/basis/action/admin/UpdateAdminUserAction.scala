package com.dravivo.basis.action.admin

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.objectmanagement.member.PasswordStrengthVerifier
import com.dravivo.basis.session.User
import com.dravivo.m2ee.api.{AdminAction, AdminHandlerErrorCode, IMxRuntime}
import com.dravivo.systemwideinterfaces.core.IContext
import org.json.JSONObject

/**
  * Allows to change the password of a local administrative user account.  If no account exists with the given name, an error is raised.
  *
  * Parameters:
  *   - username: User name of the administrative user
  *   - password: New password for the user
  */
class UpdateAdminUserAction(component: LocalComponent, runtime: MxRuntime)
  extends AdminAction("update_admin_user", "Update the password of an administrative user account")
{

  override def execute(params: JSONObject): JSONObject = {
    // Rejects the call until the runtime has reached at least STARTING_HAS_CONNECTIONBUS, which
    // relies on the RuntimeState declaration order.
    if (runtime.getStatus.ordinal < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal) {
      throw new com.dravivo.m2ee.api.InfoAdminException(AdminHandlerErrorCode.InvalidState)
    }

    val username: String = params.getString("username")
    val password: String = params.getString("password")

    val verifier = new PasswordStrengthVerifier(component.i18nModule, component.projectStore)
    val context: IContext = component.createSystemContext
    // A non-null result from the verifier is the refusal reason; null means the password is
    // accepted.
    Option(verifier.isSecureAdminPassword(context, username, password))
      .foreach(error => throw new com.dravivo.m2ee.api.InfoAdminException(AdminHandlerErrorCode.AdminUser.PasswordRefused(error)))

    // The strength check runs before this lookup, so a weak password is refused even for an
    // unknown user name.
    val user: User = this.findUser(context, username)
      .getOrElse(throw new com.dravivo.m2ee.api.InfoAdminException(AdminHandlerErrorCode.AdminUser.UserNotFound))

    user.setPassword(password)
    user.commit()
    JSON.Object.empty
  }

  protected def findUser(context: IContext, name: String): Option[User] =
    User.findUser(component, context, name)

}

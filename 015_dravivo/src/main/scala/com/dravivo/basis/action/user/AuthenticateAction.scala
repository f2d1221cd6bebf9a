/*
 * Wraps a password check as a Boolean-returning user action and records the user's name in the
 * action's meta info.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.session.User
import com.dravivo.systemwideinterfaces.core.{IUser, UserAction}
import org.json.JSONObject

class AuthenticateAction(creatingContext: Context, user: IUser, password: String)
    extends UserAction[Boolean](creatingContext) {

  this.setMetaInfo(
    new JSONObject()
      .put("type", "AuthenticateAction")
      .put("user", user.getName)
  )

  override def executeAction(): Boolean = {
    // The cast throws for any IUser that is not a User.
    user.asInstanceOf[User].verifyPassword(password)
  }
}

/*
 * Contract for logging in by name and password, checking a user, and opening a user session that
 * reports a license failure as Left.
 */
package com.dravivo.basis.session

import com.dravivo.basis.util.license.LicenseRuntimeException
import com.dravivo.m2ee.api.IMxRuntimeRequest

trait LoginManager {
  def login(userName: String, password: String, requestOption: Option[IMxRuntimeRequest]): Option[User]
  def validateUser(user: User): Boolean
  def initializeSession(
      sessionManager: SessionManager,
      user: User,
      currentSessionIdOption: Option[String]
  ): Either[LicenseRuntimeException, UserSession]
}

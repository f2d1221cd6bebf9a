/*
 * Rejects any user not flagged as a web service user with a Left message naming the user. Other
 * users get BaseUserValidator's result.
 */
package com.dravivo.integration.webservices.publish.handling

import com.dravivo.basis.session.{BaseUserValidator, User, UserValidator}

/** Published web services accept web service users only. */
object WebServiceUserValidator extends UserValidator {
  override def validate(user: User): Either[String, Unit] =
    if (!user.isWebserviceUser) Left(s"web service login attempt for non web service user '${user.getName}'.")
    else BaseUserValidator.validate(user)
}

/*
 * Client-login validator: rejects web service users with a message naming them and passes every
 * other user to the base validator.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.session.{BaseUserValidator, User, UserValidator}

object ClientLoginUserValidator extends UserValidator {
  override def validate(user: User): Either[String, Unit] = user match {
    case user if user.isWebserviceUser => Left(s"client login attempt for web service user '${user.getName}'.")
    case user                          => BaseUserValidator.validate(user)
  }
}

package com.dravivo.basis.session

/**
  * It is not possible to log in from the client when one of these conditions is met:
  * * User is anonymous (Guest)
  * * User is inactive
  * * User is blocked
  * * User has no roles
  * Any logins which originate from the client and which meet one of the above conditions should be rejected.
  */
object BaseUserValidator extends UserValidator {
  /**
   * Checks run in this order, so only the first failing condition's message is returned; Left
   * carries the rejection reason and Right allows the login.
   */
  override def validate(user: User): Either[String, Unit] = {
    if (user.isAnonymous)
      Left(
        s"client login attempt for guest user '${user.getName}'."
      )
    else if (!user.isActive)
      Left(
        s"user '${user.getName}' is not active."
      )
    else if (user.isBlocked)
      Left(
        s"user '${user.getName}' is blocked."
      )
    else if (user.getUserRoleNames.isEmpty)
      Left(
        s"user '${user.getName}' does not have any user roles."
      )
    else
      Right()
  }
}

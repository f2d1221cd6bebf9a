package com.dravivo.basis.session

/**
 * Right(()) accepts the user; only a Left carries information.
 */
trait UserValidator {
  // Left containing an error message means invalid user
  def validate(user: User): Either[String, Unit]
}

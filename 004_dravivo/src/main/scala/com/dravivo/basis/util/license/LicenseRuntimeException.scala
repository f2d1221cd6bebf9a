/*
 * Defines licensing exceptions that carry a LicensingCode. The runtime family is sealed to this
 * file. Each coded class builds an enriched copy through addExtra and puts the code before the
 * message.
 */
package com.dravivo.basis.util.license

sealed class LicenseRuntimeException(msg: String, ex: Option[Throwable] = None)
  extends RuntimeException(msg, ex.orNull)

sealed class LicenseRuntimeExceptionWithCode(
    val code: LicensingCode,
    msg: String = "",
    val t: Option[Throwable] = None
) extends LicenseRuntimeException(msg, t) with ExceptionWithCode {
  /**
   * Returns a new exception that keeps the code and cause and extends the message. For example,
   * msg "bad" with ("k", "v") gives getMessage "<code> bad {k: v}". A subclass such as
   * LicenseExpiredException comes back as this base type.
   */
  def addExtra(key: String, value: String) : LicenseRuntimeExceptionWithCode =
    new LicenseRuntimeExceptionWithCode(code, s"$msg {$key: $value}", t)

  def addExtra(value: String) : LicenseRuntimeExceptionWithCode =
    new LicenseRuntimeExceptionWithCode(code, s"$msg ($value)", t)

  override def getMessage(): String = s"$code $msg"
}

sealed class LicenseExpiredException(expiry: LicenseExpiry)
  extends LicenseRuntimeExceptionWithCode(LicenseExpired, expiry.toString)

sealed trait ExceptionWithCode extends RuntimeException {
  val code: LicensingCode
}

class LicenseVerificationExceptionWithCode(
    val code: LicensingCode,
    msg: String = "",
    val t: Option[Throwable] = None
) extends LicenseVerificationException(msg, t) with ExceptionWithCode {
  def addExtra(key: String, value: String) : LicenseVerificationExceptionWithCode =
    new LicenseVerificationExceptionWithCode(code, s"$msg {$key: $value}", t)

  def addExtra(value: String) : LicenseVerificationExceptionWithCode =
    new LicenseVerificationExceptionWithCode(code, s"$msg ($value)", t)

  override def getMessage(): String = s"$code $msg"
}

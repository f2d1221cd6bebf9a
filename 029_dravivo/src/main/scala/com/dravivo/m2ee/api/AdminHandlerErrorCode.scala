/*
 * Defines the code and message pairs used to report failed admin requests. Negative codes cover
 * problems with the request itself, such as a null request, wrong content type or method, failed
 * authentication, an unknown action, or unreadable or unwritable data. Positive codes sit in
 * nested objects per action, and the same number recurs across groups, so a code only has meaning
 * together with the action that returned it.
 */
package com.dravivo.m2ee.api

/**
 * As a case class, two values are equal only when both code and info match, so factory-built codes
 * with different messages are distinct.
 */
case class AdminHandlerErrorCode(code: Int, info: String)

object AdminHandlerErrorCode {
  val NullRequest = AdminHandlerErrorCode(-1, "Request should not be null.")
  val InvalidContentType = AdminHandlerErrorCode(-2, "Use content type 'application/json' for requests to this application.")
  val InvalidHttpMethod = AdminHandlerErrorCode(-3, "Use HTTP POST method for requests to this application.")
  val Forbidden = AdminHandlerErrorCode(-4, "Authentication failed.")
  val ActionNotFound = AdminHandlerErrorCode(-5, "Action not found.")
  val NotReadable = AdminHandlerErrorCode(-6, "The request could not be read.")
  val NotWritable = AdminHandlerErrorCode(-7, "The request or its parameters, or the response could not be read or written.")
  /**
   * Code 2 is also used by Echo.NoPing, Start.NoExistingDb and
   * CleanOrphanFiles.NotSupportedCustomSettingMissing, so only info tells them apart.
   */
  val InvalidState = AdminHandlerErrorCode(2, "Invalid runtime state. Try starting first.")
  object Echo {
    val NoPing = AdminHandlerErrorCode(2, "One on't cross beams gone owt askew on treadle.")
  }
  object AdminUser {
    val UserNotFound = AdminHandlerErrorCode(3, "The specified user does not exist.")
    /**
     * A function rather than a value: each call builds code 4 carrying the caller's message.
     */
    val PasswordRefused = (message: String) => AdminHandlerErrorCode(4, message)
  }
  object Start {
    val NoExistingDb = AdminHandlerErrorCode(2, "The database to be used does not exist.")
    val InvalidDbStructure = AdminHandlerErrorCode(3, "The database has to be updated.")
    val MissingMicroflowConstant = AdminHandlerErrorCode(4, "Missing microflow constant definitions.")
    val Admin1 = AdminHandlerErrorCode(5, "Using password '1' for the administrator user is not allowed.")
    val InvalidState = AdminHandlerErrorCode(6, "Runtime cannot be (re)started because it's in an invalid state.")
    val MissingBasePath = AdminHandlerErrorCode(8, "Cannot initialize, BasePath (project directory) has no value yet.")
    val MissingRuntimePath = AdminHandlerErrorCode(9, "Cannot initialize, RuntimePath has no value yet.")
    val InvalidLicenseKey = AdminHandlerErrorCode(10, "Reading the license key failed.")
    val SecurityDisabled = AdminHandlerErrorCode(11, "Security level should be set to CHECKEVERYTHING in order to run in acceptance or production environment.")
    val StartupActionFailed = AdminHandlerErrorCode(12, "The after-startup-action failed with an exception or returned false.")
  }
  object CleanOrphanFiles {
    val NotSupportedCustomSettingMissing = AdminHandlerErrorCode(2, "Orphan file admin action not enabled in settings.")
    val NotSupportedNotLocalFileSystem = AdminHandlerErrorCode(3, "Orphan files clean up is only supported for local file system.")
    /**
     * Each call embeds the given status text in the message, while the code stays 4.
     */
    val InconsistentState = (expected: String) => AdminHandlerErrorCode(4, s"Unexpected job state: Status does not match expected running state. Got: $expected")
  }

  /**
   * Returns the Start group itself, giving method-call access to its codes.
   */
  def start(): Start.type = Start
}

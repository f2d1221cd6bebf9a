package com.dravivo.basis.util.license.callhome

import java.net.URL
import java.util.Date
import java.util.UUID

/**
  * Definition of the datastructures for the Licenseserver.
  */
object LicenseServerProtocol {

  /**
   * These are plain aliases, so any String is accepted where a LicenseKey or LicenseId is
   * expected.
   */
  type LicenseKey = String
  type LicenseId = String

  final case class SignedLicense(license: String, signature: String)

  /**
   * Sealed, so the compiler checks matches on LogLevel for exhaustiveness; adding a level flags
   * every incomplete match.
   */
  sealed trait LogLevel
  object LogLevel {
    case object Critical extends LogLevel
    case object Error extends LogLevel
    case object Warning extends LogLevel
    case object Info extends LogLevel
  }

  final case class LogMessage(level: LogLevel, message: String)

  final case class UserData(
      name: String,
      lastlogin: Date,
      blocked: Boolean,
      active: Boolean,
      webserviceuser: Boolean,
      userType: String
  )

  /**
    * The request which is sent to the licenseserver.
    *
    * @param projectID                the id of the project
    * @param users                    optional data about the users of the app
    */
  final case class LicenseServerRequestPayload(
      subscriptionSecret: String,
      environmentName: String,
      projectID: UUID,
      users: Option[List[UserData]] = None
  )

  /**
   * Both fields are optional, so a response may carry neither a key nor messages, and callers must
   * handle each being absent.
   */
  final case class LicenseServerResponse(licensekey: Option[LicenseKey], logmessages: Option[List[LogMessage]])

  final case class LicenseServerConfiguration(url: URL, runtimeVersion: String, licenseModelVersion: String)
}

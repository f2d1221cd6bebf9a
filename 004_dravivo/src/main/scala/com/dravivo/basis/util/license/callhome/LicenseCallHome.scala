/*
 * Sends the license details to the license server and turns its answer into an optional license
 * key. callHome builds the server configuration and request payload from the LicenseContext, then
 * gets a client from LicenseServer. It passes each response's log messages to the logger at the
 * matching level, then emits the response's licensekey field.
 */
package com.dravivo.basis.util.license.callhome

import com.dravivo.basis.util.license.LicenseContext
import com.dravivo.logging.ILogNode
import com.dravivo.basis.util.license.callhome.LicenseServerProtocol._

import io.reactivex.Observable

private[callhome] object LicenseCallHome {

  // Model version sent to the license server with each call home request.
  final private val LicenseModelVersion = "2"

  def callHome(logger: ILogNode, licenseContext: LicenseContext):Observable[Option[LicenseKey]] = {
    val licenseServerConfig = LicenseServerConfiguration(licenseContext.licenseServerURL, licenseContext.runtimeVersion, LicenseModelVersion)
    val payload = generateLicenseServerRequestPayload(licenseContext)
    LicenseServer.getClient(licenseServerConfig)
      .callHome(payload)
      .doOnNext(handleLogMessages(logger))
      .map(_.licensekey)
  }

  // Generate and return payload for license server request
  private def generateLicenseServerRequestPayload(licenseContext: LicenseContext): LicenseServerRequestPayload = {
    // A null secret or environment name is sent as an empty string, while the project id and user
    // data are passed as they are.
    LicenseServerRequestPayload(
      Option(licenseContext.subscriptionSecret).getOrElse(""),
      Option(licenseContext.environmentName).getOrElse(""),
      licenseContext.projectId,
      licenseContext.getUserData
    )
  }

  // Add all messages with appropriate log levels
  private def handleLogMessages(logger: ILogNode) (licenseInformation: LicenseServerResponse): Unit = {
    // logmessages is optional, and when it is absent nothing is logged.
    licenseInformation.logmessages foreach (_ foreach {
      case LogMessage(LogLevel.Critical, message) => logger.critical(message)
      case LogMessage(LogLevel.Error,    message) => logger.error(message)
      case LogMessage(LogLevel.Warning,  message) => logger.warn(message)
      case LogMessage(LogLevel.Info,     message) => logger.info(message)
    })
  }
}

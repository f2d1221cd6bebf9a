/*
 * Enforces the runtime's license rules: expiry state, per-type user limits and a
 * concurrent-session cap for developer editions, and exposes the license's products, company and
 * id. Every query goes through one license service, chosen on first use from the license-server
 * setting: a call-home service when a server is used, otherwise a predefined one. Expiry checks
 * compare the injected clock against the expiration date and log any warning the resulting state
 * carries. User-limit checks apply the session cap first, then test each configured limitation in
 * turn. Admin actions branch on which kind of service was chosen.
 */
package com.dravivo.basis.util.license

import java.time.Clock
import java.time.Instant
import com.dravivo.core.conf.LicenseInfo
import com.dravivo.m2ee.api.AdminException
import com.dravivo.shared.util.InstantUtils._
import com.dravivo.basis.util.license.callhome.CallHomeLicenseService
import com.dravivo.basis.util.license.callhome.LicenseServiceState
import com.dravivo.basis.util.license.legacy.LicenseVerifier
import com.dravivo.basis.util.license.legacy.PredefinedLicenseService
import org.json.JSONObject
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.impl.MxRuntimeImpl
import com.dravivo.basis.session.User
import com.dravivo.logging.ILogNode
import org.osgi.service.component.annotations.Activate
import org.osgi.service.component.annotations.Component
import org.osgi.service.component.annotations.Reference

/**
 * Published both as LicenseUtil and as the LicenseInfo service.
 */
@Component(service = Array(classOf[LicenseUtil], classOf[LicenseInfo]))
class LicenseUtil(licenseContext: LicenseContext, clock: Clock = Clock.systemUTC()) extends LicenseInfo {

  private val logger: ILogNode = licenseContext.getLogger("LicenseService")

  @Activate
  def this(@Reference core: InternalCore, @Reference runtime: MxRuntime, @Reference config: MxRuntimeConfiguration) {
    this(new LicenseContextImpl(core, runtime, config));
    // Registers this instance on the runtime through a cast, so a runtime that is not an
    // MxRuntimeImpl fails here with a ClassCastException.
    runtime.asInstanceOf[MxRuntimeImpl].setLicenseUtil(this)
  }

  /**
   * Lazy, so the license-server setting is read on first access only, and the same service is used
   * from then on.
   */
  private[license] lazy val licenseService: LicenseService = {
    if (licenseContext.useLicenseServer) {
      new CallHomeLicenseService(LicenseServiceState(), licenseContext)
    } else {
      new PredefinedLicenseService(licenseContext)
    }
  }

  def checkLicenseExpiry(): LicenseExpiry = {

    val now = Instant.now(clock)

    // The date is truncated to the expiry resolution before any comparison. A license without an
    // expiration date yields None and is treated as NotExpired.
    val licenseExpiry: LicenseExpiry = licenseService.licenseConfiguration.license.ExpirationDate.map(_.toInstant.truncatedTo(LicenseExpiry.ExpiryTimeResolution))

    match {
      // The guards split time into ranges: before the about-to-expire start, from that start up to
      // expiry, from expiry through the grace end inclusive, and after the grace end.
      case Some(expirationDate) if (now.isBefore(LicenseExpiry.beginOfAboutToExpireBy(expirationDate))) =>
        NotExpired
      case Some(expirationDate) if (now.isBefore(expirationDate) && now.isAfterOrEqual(LicenseExpiry.beginOfAboutToExpireBy(expirationDate))) =>
        AboutToExpire(expirationDate)
      case Some(expirationDate) if (now.isAfterOrEqual(expirationDate) && now.isBeforeOrEqual(LicenseExpiry.endOfGracePeriodBy(expirationDate))) =>
        ExpiredGracePeriod(expirationDate, LicenseExpiry.endOfGracePeriodBy(expirationDate))
      case Some(expirationDate) if (now.isAfter(LicenseExpiry.endOfGracePeriodBy(expirationDate))) =>
        ExpiredDefinitive(expirationDate)
      case None =>
        NotExpired
    }

    // Logs the state's warning, if it has one, on every call.
    licenseExpiry.warningMessage.foreach(logger.warn(_))

    licenseExpiry
  }

  def checkUserLimitations(isAnonymous: Boolean, isCreate: Boolean, numberOfNewUsers: Int = 1): Unit =
    checkUserLimitations(isAnonymous, isCreate, numberOfNewUsers, licenseService.licenseConfiguration)

  def checkUserLimitations(isAnonymous: Boolean, isCreate: Boolean, numberOfNewUsers: Int, licenseConfiguration: LicenseConfiguration): Unit = {
    // Zero or negative counts return before any check, including the session cap.
    if (numberOfNewUsers <= 0) {
      return
    }
    // Runs before the developer-edition early return, so developer editions still get the session
    // cap even though they skip user limits.
    checkTrialLimitation(licenseConfiguration)
    if (licenseConfiguration.isDeveloperEdition && !licenseConfiguration.inLicenseTestMode) {
      return
    }
    val separateAnonymousUsers: Boolean = licenseConfiguration.license.SeparateAnonymousUsers
    for {
      UserLimitation(limitationType, _, maximum) <- licenseConfiguration.license.UserLimitations
      if !limitationType.skip(isAnonymous, isCreate, separateAnonymousUsers)
    } {
      val existingUserCount = limitationType.countUsers(licenseContext, separateAnonymousUsers)
      val totalUserCount =
        // For example, 8 existing users plus 3 new ones against a maximum of 10 gives 11 and
        // throws. If new users are not included, 8 passes.
        if (limitationType.includeNewUsers(isCreate)) existingUserCount + numberOfNewUsers
        else existingUserCount
      if (totalUserCount > maximum)
        throw new LicenseRuntimeException(s"Maximum number of users was exceeded, this license allows ${maximum} users for limitation type \'${limitationType}\'")
    }
  }

  private def checkTrialLimitation(licenseConfiguration: LicenseConfiguration): Unit = {
    // A developer license limits the number of concurrent sessions
    if (licenseConfiguration.isDeveloperEdition) {
      // Throws once six or more sessions are open, so a new check passes only with five or fewer.
      if (licenseContext.numberOfConcurrentSessions >= 6)
        throw new LicenseRuntimeException("Maximum number of sessions exceeded! (You are currently using a trial license)")
    }
  }

  /**
   * An unknown product name yields an empty map, not an error.
   */
  def productDetails(productName: String): Map[String, Any] = licenseService.licenseConfiguration.license.Products.getOrElse(productName, Map.empty)

  override def products(): java.util.Map[String, java.util.Map[String, Any]] = {
    import scala.jdk.CollectionConverters._
    // Converts both the outer map and each inner map to Java maps.
    licenseService.licenseConfiguration.license.Products.map { case (key, value) => key -> value.asJava }.asJava
  }

  /**
   * Initializes the license service.
   */
  def initializeLicense(): Unit = licenseService.initialize()

  def checkRuntimeDuration(): Unit = licenseService.checkRuntimeDuration()

  def hasConcurrentUserRestrictions: Boolean = licenseService.licenseConfiguration.hasConcurrentUserRestrictions

  def isDeveloperEdition(): Boolean = licenseService.licenseConfiguration.isDeveloperEdition

  def getCompany = licenseService.licenseConfiguration.license.Company

  /**
   * Returns the license as json if it exists
   */
  def licenseForAdminAction: Option[JSONObject] = licenseService match {
    // The server-mode guard is tested before the service type. An unlicensed configuration gives
    // None.
    case _ if (licenseContext.useLicenseServer) =>
      licenseService.licenseConfiguration match {
        case LicenseConfiguration.UNLICENSED => None
        case _ => Some(new JSONObject(licenseService.licenseConfiguration.getLicenseAsJson.compactPrint))
      }
    case preDefinedLicenseService: PredefinedLicenseService => Option(new LicenseVerifier(preDefinedLicenseService).licenseInformation())
    case _ => throw new IllegalStateException(s"Use license server is false but license service is \'$licenseService\'.")
  }

  /**
   * Predefined services are matched first. Any other service throws: an AdminException in server
   * mode, otherwise an IllegalStateException.
   */
  def setLicenseKey(key: String): Unit = licenseService match {
    case service: PredefinedLicenseService => service.verifyAndSetLicenseKey(key)
    case _ if (licenseContext.useLicenseServer) => throw new AdminException("Action not allowed when using a License Server")
    case _ => throw new IllegalStateException(s"Use license server is false but license service is \'$licenseService\'.")
  }

  def licenseId: String = licenseService.getLicenseId

  def checkSession(user: User) {
    // Admins are never limited. Others are counted as existing users, so isCreate is false and no
    // new users are added.
    if (!user.isAdmin) {
      checkUserLimitations(user.isAnonymous(), isCreate = false)
    }
  }

}

/*
 * Tracks the runtime's license state: the current configuration, a stored license key and an
 * installation ID. The key and the ID live in a key-value store chosen once at construction,
 * either the JVM user preferences or an in-memory map. initialize passes the stored key and this
 * service to LicenseVerifier. The volatile configuration field is replaced through
 * configureLicenseMode and clearLicenseInformation, and the getters read it. For trial
 * configurations, checkRuntimeDuration must be called repeatedly to shut the runtime down once the
 * randomized time limit passes.
 */
package com.dravivo.basis.util.license.legacy

import java.nio.charset.StandardCharsets
import java.security.{AccessController, NoSuchAlgorithmException, PrivilegedAction, PrivilegedActionException}
import java.util.Date

import com.dravivo.basis.util.license._
import com.dravivo.basis.util.license.legacy.LicenseVerifier
import com.dravivo.basis.util.license.legacy.PredefinedLicenseService.{LicenseStore, PersistentLicenseStore, TransientLicenseStore}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState.RUNNING
import com.dravivo.m2ee.api.{AdminException, AdminHandlerErrorCode, InfoAdminException}
import com.dravivo.shared.util.MiscUtils
import com.dravivo.shared.util.uuid.RandomUuid

import scala.collection.mutable
import scala.concurrent.duration.DurationInt
import scala.util.Random

object PredefinedLicenseService {
  /**
   * Preferences node under the user root; save and read both use it, so stored values are shared
   * by every runtime run by the same OS user.
   */
  private val LICENSE_PREFERENCES_NODE = "/com/dravivo/core"

  // Trial run time: two hours plus a random extra of up to two hours
  private val DEVELOPER_EDITION_TIME = 2.hours.toMillis + Random.nextLong(2.hours.toMillis)

  val COMPANY = "Company"

  val LIMITATION_TYPE = "LimitationType"
  val AMOUNT_TYPE = "AmountType"
  val NUMBER_OF_ALLOWED_USERS = "NumberOfAllowedUsers"
  val LICENSE_TYPE = "LicenseType"
  val SEPARATE_ANONYMOUS_USERS = "SeparateAnonymousUsers"

  val EXPIRATION_DATE = "ExpirationDate"

  val LICENSE_MODE = "RuntimeMode"

  val USER_LIMITATIONS = "UserLimitations"
  val COMPONENTS = "Components"

  val PRODUCTS = "Products"

  val MOBILE = "Mobile"

  val LICENSE_ID = "LicenseID"

  /**
   * legacy selects SHA-1, otherwise SHA3-512, over the UTF-8 bytes, so one unhashed ID yields two
   * different IDs.
   */
  private[legacy] def hashLicenseID(licenseID: String, legacy: Boolean = false): String =
    MiscUtils.calculateHash(if (legacy) "SHA-1" else "SHA3-512", licenseID.getBytes(StandardCharsets.UTF_8))

  private trait LicenseStore {
    @throws[AdminException]
    def save(key: String, value: String): Unit
    /**
     * Returns None when the key has never been saved.
     */
    def read(key: String): Option[String]
  }

  /**
   * Contents last only as long as this instance, so each new service generates a fresh ID.
   */
  private class TransientLicenseStore extends LicenseStore {

    private val map: mutable.Map[String, String] = mutable.Map.empty

    override def save(key: String, value: String): Unit = {
      map += (key -> value)
    }

    override def read(key: String): Option[String] = map.get(key)
  }

  private class PersistentLicenseStore extends LicenseStore {
    @throws[AdminException]
    override def save(key: String, value: String): Unit = {
      try {
        // Runs with this code's own permissions rather than its callers'; flush pushes the value
        // to the backing store before returning.
        AccessController.doPrivileged(new PrivilegedAction[Unit] {
          override def run(): Unit = {
            val preferences = java.util.prefs.Preferences.userRoot.node(LICENSE_PREFERENCES_NODE)
            preferences.put(key, value)
            preferences.flush()
          }
        })
      } catch {
        // Any privileged failure becomes an AdminException with a fixed message.
        case e: PrivilegedActionException =>
          throw new AdminException("Error handling license key")
      }
    }

    override def read(key: String): Option[String] = AccessController.doPrivileged(new PrivilegedAction[Option[String]] {
      override def run(): Option[String] = {
        val preferences = java.util.prefs.Preferences.userRoot.node(LICENSE_PREFERENCES_NODE)
        // The null default lets Option turn a missing key into None.
        Option(preferences.get(key, null))
      }
    })
  }

}

class PredefinedLicenseService(licenseContext: LicenseContext) extends LicenseService {

  import PredefinedLicenseService._

  private val logger: ILogNode = licenseContext.getLogger("Core")

  private val licenseStore: LicenseStore = licenseContext.usePersistentLicenseStore() match {
    case true => new PersistentLicenseStore()
    case false => new TransientLicenseStore()
  }

  /**
   * Volatile so a configuration swapped on one thread is seen by threads calling
   * checkRuntimeDuration; it stays UNLICENSED until a license is configured.
   */
  @volatile private var configuration: LicenseConfiguration = LicenseConfiguration.UNLICENSED

  /**
   * Start of the trial window that checkRuntimeDuration measures against.
   */
  private var beginTime = System.currentTimeMillis()

  @throws[AdminException]
  override def initialize(): Unit = {
    logger.info("Using PredefinedLicenseService: " + configuration.describe(): Any)
    try {
      val licenseVerifier = new LicenseVerifier(this)
      // The key is null when none has been saved.
      licenseVerifier.verifyAndRefreshLicenseInformation(logger, getLicenseKey)
    } catch {
      // Any failure aborts startup with the InvalidLicenseKey code.
      case e: Exception =>
        logger.error("Reading the license key failed.", e)
        throw new InfoAdminException(AdminHandlerErrorCode.Start.InvalidLicenseKey, e)
    }

    if (configuration.isDeveloperEdition) {
      logger.warn("The runtime has been started using a trial license, the framework will be terminated when the maximum time is exceeded!")
    }
  }

  override def licenseConfiguration: LicenseConfiguration = configuration

  override def checkRuntimeDuration(): Unit = {
    // Time counts only while the runtime reports RUNNING.
    if (configuration.isDeveloperEdition && RUNNING.eq(licenseContext.runtimeStatus())) {
      if (System.currentTimeMillis() - beginTime >= DEVELOPER_EDITION_TIME) {
        // Moving the start forward 30 s stops the next checks from firing again right away. With a
        // limit of 10,800,000 ms and a start of 0, a check at 10,800,000 shuts down and the next
        // trigger is at 10,830,000.
        beginTime += 30000
        logger.info("Maximum run time exceeded, framework is now terminating")
        licenseContext.shutdownRuntime()
      }
    }
  }

  @throws[LicenseVerificationException]
  override def getLicenseId: String = {
    try {
      // The first call creates and stores the unhashed ID.
      hashLicenseID(getOrGenerateUnhashedLicenseID)
    } catch {
      case e: NoSuchAlgorithmException =>
        throw new LicenseVerificationException("Couldn't get license ID", Some(e))
    }
  }

  @throws[LicenseVerificationException]
  def getLegacyLicenseId: String = {
    try
      hashLicenseID(getOrGenerateUnhashedLicenseID, legacy = true)
    catch {
      case e: NoSuchAlgorithmException =>
        throw new LicenseVerificationException("Couldn't get license ID", Some(e))
    }
  }

  def getLicenseKey: String = licenseStore.read("license_key").orNull

  def getLicenseType: LicenseEnums.LicenseType = configuration.license.LicenseType.orNull

  def getExpirationDate: Date = configuration.getExpirationDateAsJava

  def getLicenseMode: LicenseEnums.Mode = configuration.license.RuntimeMode.orNull

  @throws[AdminException]
  def verifyAndSetLicenseKey(key: String): Unit = {
    try {
      val licenseVerifier = new LicenseVerifier(this)
      // A blank key skips verification and is stored as given; a rejected key throws and is
      // rewrapped below as AdminException.
      if (!org.apache.commons.lang3.StringUtils.isBlank(key) && !licenseVerifier.verify(logger, key)) {
        throw new LicenseVerificationException("License key is not valid for this server.")
      }
      setLicenseKey(key)
    } catch {
      case e: LicenseVerificationException =>
        throw new AdminException("Error handling license key", e)
    }
  }

  def clearLicenseInformation(): Unit = {
    // The window restarts only when the configuration being cleared was not a trial, so clearing a
    // trial cannot reset its clock.
    if (!configuration.isDeveloperEdition) {
      beginTime = System.currentTimeMillis
    }
    configuration = LicenseConfiguration.UNLICENSED
    logger.info("PredefinedLicenseService, clear license: " + configuration.describe(): Any)
  }

  def configureLicenseMode(newLicenseConfiguration: LicenseConfiguration): Unit = {
    logger.info("PredefinedLicenseService, received new license: " + newLicenseConfiguration.describe(): Any)
    configuration = newLicenseConfiguration
  }

  @throws[LicenseVerificationException]
  private def getOrGenerateUnhashedLicenseID: String = licenseStore.read("id")
    .getOrElse {
      val licenseId = RandomUuid.strongUuid().toString
      setLicenseId(licenseId)
      licenseId
    }

  @throws[LicenseVerificationException]
  private def setLicenseId(licenseId: String): Unit = {
    try {
      licenseStore.save("id", licenseId)
    } catch {
      case e: AdminException =>
        throw new LicenseVerificationException("Error handling license key", Some(e))
    }
  }

  @throws[AdminException]
  private def setLicenseKey(key: String): Unit = {
    // The store may throw AdminException, which verifyAndSetLicenseKey lets propagate.
    licenseStore.save("license_key", key)
  }

}

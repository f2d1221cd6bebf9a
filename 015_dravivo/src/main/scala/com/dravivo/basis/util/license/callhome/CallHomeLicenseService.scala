/*
 * Turns license keys into the current license configuration and publishes it. Keys enter one
 * serialized stream from the license store at startup, from each license-server call and from
 * applyLicenseKey. Each key is verified against a license id hashed from the subscription secret,
 * environment name and project id. If that fails, the id saved in the store is tried instead. Each
 * verified key and id is saved, and the result is pushed to licenseConfigurations, which starts as
 * UNLICENSED. The begin time kept in LicenseServiceStateState is what checkRuntimeDuration
 * measures developer-edition run time against.
 */
package com.dravivo.basis.util.license.callhome

import java.time.{LocalDate, LocalDateTime, LocalTime}
import java.util.UUID

import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.{LicenseId, LicenseKey}
import com.dravivo.basis.util.license._
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api.{AdminHandlerErrorCode, InfoAdminException}
import com.dravivo.shared.util.MiscUtils
import io.reactivex.Observable
import io.reactivex.subjects.{BehaviorSubject, PublishSubject, Subject}

import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Random, Try}

class CallHomeLicenseService(licenseServiceState: LicenseServiceState,
                             licenseContext: LicenseContext) extends LicenseService {

  /**
   * Store keys under which the last verified license key and license id are saved; licensedBefore
   * treats a saved key as proof the server was licensed.
   */
  private val LicenseKeyKey = "license_key2"
  private val LicenseIdKey = "id2"
  private val logger: ILogNode = licenseContext.getLogger("LicenseService")
  private val licenseStateState = {
    val s = new LicenseServiceStateState()
    s.initializeState(licenseServiceState)
    s
  }
  private[callhome] val licenseStore: LicenseStore = initializeLicenseStore()
  /**
   * Allowed developer-edition run time, fixed once per instance: two hours plus a random extra
   * below two hours, so somewhere from 2h up to just under 4h in milliseconds.
   */
  private val DEVELOPER_EDITION_TIME = 2.hours.toMillis + Random.nextLong(2.hours.toMillis)
  /**
   * Starts at UNLICENSED, so licenseConfiguration never blocks waiting for a first value.
   */
  private[callhome] val licenseConfigurations: Subject[LicenseConfiguration] = BehaviorSubject.createDefault[LicenseConfiguration](LicenseConfiguration.UNLICENSED).toSerialized

  private val licenseKeys: Subject[Option[LicenseKey]] = PublishSubject.create[Option[LicenseKey]]().toSerialized
  // A failed verification in the Some branch ends the stream with an error; the error is logged
  // and a call-home retry is scheduled, and retry() then resubscribes to the PublishSubject, so
  // the failing key is dropped and later keys are still handled.
  licenseKeys.flatMap({
    case Some(lk) =>
      val computedLicenseId: Try[String] = computeLicenseId
      val triedFromComputed: Try[LicenseConfiguration] = computedLicenseId.flatMap(lid => LicenseVerificationService.verifyLicenseKey(lk, lid))

      val triedFromStorage = triedFromComputed.recoverWith({ case t: Throwable =>
          val sanitizedSecret = sanitize(Option(licenseContext.subscriptionSecret).getOrElse(""))
          val licenceId = formattedLicenseIdString(sanitizedSecret, licenseContext.environmentName, licenseContext.projectId)
          val computedId = computedLicenseId.toOption.getOrElse("")
          logger.debug(s"Verification of computed license id failed. " +
            s"{LicenseKey: $lk} {LicenseId: $licenceId} {ComputedId: $computedId}. Failure: ${t.getMessage}. Trying license store ...")
          // Fallback when the computed id does not verify the key: use the id saved by an earlier
          // successful verification, if there is one.
          val maybeLicenseId = readStoredLicenseId(licenseStore)
          logger.debug(s"License store contains license id: $maybeLicenseId")
          maybeLicenseId.fold[Try[LicenseConfiguration]](
            Failure(new LicenseRuntimeExceptionWithCode(ComputedNotValidNoLicenseIdInStore)
              .addExtra("LicenseKey", lk)
              .addExtra("LicenseId", licenceId)
              .addExtra("ComputedId", computedId))
          )(lid => LicenseVerificationService.verifyLicenseKey(lk, lid))
        })

      triedFromStorage.fold(e => Observable.error(e), c => Observable.just(c))
        .doOnNext((lc: LicenseConfiguration) => {
          storeLicenseKey(licenseStore, lk)
          // The saved id comes from the verified license itself, not from the computed id.
          storeLicenseId(licenseStore, lc.license.LicenseID)
        })
    case None =>
      // With no key and no saved key, UNLICENSED is published; if a key was saved before, nothing
      // is emitted, so the last published configuration stays in force.
      if (!licensedBefore(licenseStore)) {
        logger.debug("License key not set and server not licensed.")
        extendShutdownTime(licenseConfiguration)
        Observable.just[LicenseConfiguration](LicenseConfiguration.UNLICENSED)
      } else {
        logger.debug("License key not set and server already licensed.")
        Observable.empty[LicenseConfiguration]()
      }
  })
    .doOnError { ex =>
      ex match {
        case ec: ExceptionWithCode => logIncompliant("License verification failed.", ec, Some(ec.code))
        case t => logIncompliant("License verification failed.", t, None)
      }
      rescheduleCallHome() // So that call home is tried again if failed
    }
    .retry()
    .subscribe(licenseConfigurations)

  private def logIncompliant(msg: String, ex: Throwable, maybeLicensingCode: Option[LicensingCode]): Unit = {
    // The suffix shows the licensing code when one is known, otherwise the exception message.
    val code = maybeLicensingCode.fold(s" (${ex.getMessage})")(c => s" (${c.code})")
    logger.warn(s"$msg This Dravivo environment may be incompliant with the Dravivo license terms$code.")
    logger.debug(s"$msg This Dravivo environment may be incompliant with the Dravivo license terms$code. Failure: ${ex.getMessage}", ex)
  }

  /**
   * Masks all but the last two characters, e.g. a six-character secret "abcdef" becomes "****ef".
   */
  private def sanitize(secret: String) = {
    val NumberOfCharsNotHidden = 2
    "*" * (secret.length - NumberOfCharsNotHidden) + secret.takeRight(NumberOfCharsNotHidden)
  }

  override def initialize(): Unit = {

    logger.info("Using CallHomeLicenseService")
    try {
      licenseConfigurations.subscribe(lc =>
        if (lc == LicenseConfiguration.UNLICENSED) {
          logger.debug("Finished configuring license: unlicensed")
        } else {
          logger.info("CallHomeLicenseService, received new license: " + lc.describe)
        })

      // Feeds any saved key into the verification stream before the first license-server call, so
      // a key from an earlier run can take effect without waiting for the server.
      readStoredLicenseKey(licenseStore)
        .subscribe(licenseKeys.onNext(_), e =>
          logger.info(s"Reading license from the License Store failed. Failure: ${e.getMessage}. Continuing ...", e
        ))

      // The first call retries until it succeeds; the daily scheduled call passes no onFailure, so
      // its failures are only logged.
      doCallHome(onFailure = rescheduleCallHome())
      licenseContext.scheduleRegularly(callHomeScheduleDelay, () => doCallHome())
    } catch {
      case e: Exception =>
        logger.error("Initializing the call-home license failed.", e)
        // Any startup failure is reported to the admin side as an invalid license key.
        throw new InfoAdminException(AdminHandlerErrorCode.Start.InvalidLicenseKey, e)
    }
  }

  /**
   * onFailure is by-name, so it runs only on the error path; on success the received key goes into
   * the verification stream.
   */
  private def doCallHome(onFailure: => Unit = {}): Unit = {
      LicenseCallHome.callHome(logger, licenseContext).subscribe(
        licenseKeys.onNext(_),
        ex => {
          ex match {
            case ec: ExceptionWithCode => logIncompliant("Communication with the License Server failed.", ex, Some(ec.code))
            case _ => logIncompliant("Communication with the License Server failed.", ex, None)
          }
          onFailure
        })
  }

  /**
   * Each retry registers itself again on failure, so retries go on until one call succeeds.
   */
  private def rescheduleCallHome(): Unit = licenseContext.scheduleRetry(() => doCallHome(onFailure = rescheduleCallHome()))

  private def readStoredLicenseKey(licenseStore: LicenseStore): Observable[Option[LicenseKey]] = {
    licenseStore.read(LicenseKeyKey)
  }

  /**
   * Example: at 22:30 with a random 45, the target is 00:45 tomorrow and the result is 135
   * minutes.
   */
  private def callHomeScheduleDelay: Long = {
    // Random moment between 00:00 and 02:00 tomorrow, in minutes from now
    val minutesSinceMidnight = new Random().nextInt(120)
    val todayMidnight = LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT)
    val nextScheduleMoment = todayMidnight.plusDays(1).plusMinutes(minutesSinceMidnight)
    java.time.Duration.between(LocalDateTime.now(), nextScheduleMoment).getSeconds / 60
  }

  /**
   * Prefers the saved id; with none saved, a failed id computation is thrown by get.
   */
  override def getLicenseId: String = readStoredLicenseId(licenseStore).getOrElse(computeLicenseId.get)

  override def checkRuntimeDuration(): Unit = {
    val state: LicenseServiceState = licenseStateState.get()
    if (licenseConfiguration.isDeveloperEdition &&
      licenseContext.runtimeStatus == RuntimeState.RUNNING &&
      System.currentTimeMillis() - state.beginTime >= DEVELOPER_EDITION_TIME) {
      licenseStateState.modify(state.beginTime + 30000) // Moves the begin time forward by 30 seconds.
      logger.info("Maximum run time exceeded, framework is now terminating")
      licenseContext.shutdownRuntime()
    }
  }

  /**
   * Returns the latest published configuration.
   */
  override def licenseConfiguration: LicenseConfiguration = licenseConfigurations.blockingFirst()

  /**
   * SHA-512 over the UTF-8 bytes of "secret#environment#projectId"; any exception while reading
   * the context comes back as a Failure.
   */
  private def computeLicenseId = {
    Try {
      val secret = licenseContext.subscriptionSecret
      val environmentName = licenseContext.environmentName
      val id = licenseContext.projectId

      val licenseID = formattedLicenseIdString(secret, environmentName, id).getBytes(java.nio.charset.StandardCharsets.UTF_8)
      MiscUtils.calculateHash("SHA-512", licenseID)
    }
  }

  private def formattedLicenseIdString(secret: String, environmentName: String, projectId: UUID) = {
    // A null secret or environment name becomes an empty field, so the id string always has three
    // fields.
    String.format("%s#%s#%s", Option(secret).getOrElse(""), Option(environmentName).getOrElse(""), projectId)
  }

  /**
   * Restarts the run-time clock from now unless the previous configuration was already developer
   * edition, so a running developer session keeps its original start.
   */
  private def extendShutdownTime(oldLicenseConfiguration: LicenseConfiguration) = if (!oldLicenseConfiguration.isDeveloperEdition) {
    licenseStateState.modify(System.currentTimeMillis)
  }

  private def initializeLicenseStore(): LicenseStore = {
    if (licenseContext.usePersistentLicenseStore) {
        PersistentLicenseStore
    } else {
      new InMemoryLicenseStore
    }
  }

  private def storeLicenseKey(licenseStore: LicenseStore, licenseKey: LicenseKey) = {
    licenseStore.save(LicenseKeyKey, licenseKey)
  }

  private def readStoredLicenseId(licenseStore: LicenseStore): Option[LicenseId] = {
    // Blocks until the store replies.
    licenseStore.read(LicenseIdKey).blockingFirst()
  }

  private def storeLicenseId(licenseStore: LicenseStore, licenseId: LicenseId) = {
    licenseStore.save(LicenseIdKey, licenseId)
  }

  private def licensedBefore(licenseStore: LicenseStore): Boolean = {
    val maybeLicenseKey = licenseStore.read(LicenseKeyKey).blockingFirst()
    maybeLicenseKey.nonEmpty
  }

  private[callhome] def applyLicenseKey(maybeKey: Option[LicenseKey]) = {
    licenseKeys.onNext(maybeKey)
  }

  /**
   * Resets the begin-time state, wipes the store and publishes UNLICENSED, so the service starts
   * again as if never licensed.
   */
  private[callhome] def initialize(licenseServiceState: LicenseServiceState) = {
    this.licenseStateState.initializeState(licenseServiceState)

    licenseStore.clear()
    licenseConfigurations.onNext(LicenseConfiguration.UNLICENSED)
  }
}

/**
 * Holds the latest LicenseServiceState in a serialized BehaviorSubject.
 */
private[callhome] class LicenseServiceStateState() {
  private val licenseServiceStates: Subject[LicenseServiceState] = BehaviorSubject.create[LicenseServiceState]().toSerialized

  def initializeState(licenseServiceState: LicenseServiceState) = {
    licenseServiceStates.onNext(licenseServiceState)
  }

  /**
   * Reads the current state and publishes a copy with only beginTime replaced.
   */
  def modify(beginTime: Long) = {
    licenseServiceStates.onNext(get().copy(beginTime = beginTime))
  }

  /**
   * Blocks until initializeState has supplied a first state.
   */
  def get(): LicenseServiceState = licenseServiceStates.blockingFirst()

}

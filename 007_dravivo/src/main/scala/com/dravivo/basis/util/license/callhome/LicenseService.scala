/*
 * Verifies license keys and publishes the resulting license configuration, saving accepted keys
 * and license ids in a license store. Keys reach one subject from the stored key at start, from
 * call-home replies and from applyLicenseKey. A present key is checked against an id hashed from
 * the subscription secret, environment name and project id, with the stored id as fallback. The
 * latest configuration sits in a behavior subject that starts unlicensed and is read by blocking.
 * start wires the startup read, an immediate call home that retries on failure and a daily call
 * home; checkRuntimeDuration ends a developer-edition process after a randomized run time.
 */
package com.dravivo.basis.util.license.callhome

import java.nio.charset.StandardCharsets.UTF_8
import java.time.{Duration, LocalDate, LocalDateTime, LocalTime}
import java.util.concurrent.TimeUnit
import java.util.{Base64, Random, UUID}

import com.dravivo.basis.action.CustomActionFactory
import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.util.license._
import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.{LicenseId, LicenseKey}
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api.AdminException
import rx.lang.scala.subjects.{BehaviorSubject, SerializedSubject}
import rx.lang.scala.{Observable, Subject}

import scala.util.{Failure, Try}

object LicenseService {
  def apply(licenseServiceState: LicenseServiceState): LicenseService = new LicenseService(licenseServiceState)
}

private[callhome] class LicenseService(licenseServiceState: LicenseServiceState) {

  private val LicenseKeyKey = "license_key2"

  private val LicenseIdKey = "id2"

  private val logger = licenseServiceState.component.core.getLogger("LicenseService")

  /**
   * Seeded from the constructor argument; initialize can later replace this state, so methods read
   * it through get each time instead of keeping the constructor value.
   */
  private val licenseStateState: LicenseServiceStateState = {
    val s = new LicenseServiceStateState()
    s.initializeState(licenseServiceState)
    s
  }

  /**
   * The store type is chosen once from the construction-time configuration; initialize later
   * clears it but never picks a different store.
   */
  private[callhome] val licenseStore = initializeLicenseStore(licenseStateState.get.runtimeConfiguration)

  /**
   * Drawn once per instance, between 7,200,000 and 14,400,000 ms; for example a random value of
   * 0.5 gives 3,600,000 + 7,200,000 = 10,800,000 ms, three hours.
   */
  private val DEVELOPER_EDITION_TIME = (Math.random() * (2 * 60 * 60) * 1000).asInstanceOf[Long] + 2 * 60 * 60 * 1000 // 2 hours + random time up to 2 more hours

  /**
   * Seeded with UNLICENSED so getLicenseConfiguration's blocking head returns at once, even before
   * any key is verified; serialized because scheduled actions and callers push from different
   * threads.
   */
  private[callhome] val licenseConfigurations: SerializedSubject[LicenseConfiguration] = SerializedSubject(BehaviorSubject[LicenseConfiguration](LicenseConfiguration.UNLICENSED))

  private val licenseKeys: SerializedSubject[Option[LicenseKey]] = SerializedSubject(Subject[Option[LicenseKey]]())

  // Maps each incoming key to zero or one configurations and feeds them into
  // licenseConfigurations.
  licenseKeys
    .flatMap {
      case Some(lk) =>
        val state = licenseStateState.get
        val configuration = state.runtimeConfiguration
        val computedLicenseId = computeLicenseId(state.component, configuration)

        val triedFromComputed = computedLicenseId
          .flatMap(LicenseVerificationService.verifyLicenseKey(lk, _))

        // Only reached when the computed id is missing or rejects the key; it then tries the id
        // saved by an earlier successful verification.
        val triedFromStorage = triedFromComputed
          .recoverWith { case t =>

            // Provide extended contextual information in case of failure
            def tryFromStorage: Try[LicenseConfiguration] = {

              val secret = Option(configuration.subscriptionSecret())
                .getOrElse("")

              val sanitizedSecret = sanitize(secret)

              val licenceId = formattedLicenseIdString(
                sanitizedSecret,
                configuration.environmentName,
                projectId(state.component))
              // Empty when the id could not be computed, so the log line and error extras still
              // get a value.
              val computedId = computedLicenseId.toOption.getOrElse("")

              logger.debug(s"Verification of computed license id failed. {LicenseKey: $lk} {LicenseId: $licenceId} {ComputedId: $computedId}. Failure: ${t.getMessage}. Trying license store ...")

              val maybeLicenseId = readStoredLicenseId(licenseStore)

              logger.debug(s"License store contains license id: $maybeLicenseId")

              // No stored id yields a coded failure carrying the key, the masked-secret id and the
              // computed id; otherwise the key is verified against the stored id.
              maybeLicenseId
                .fold[Try[LicenseConfiguration]](Failure(new LicenseRuntimeExceptionWithCode(ComputedNotValidNoLicenseIdInStore)
                // Provide extended contextual information
                .addExtra("LicenseKey", lk)
                .addExtra("LicenseId", licenceId)
                .addExtra("ComputedId", computedId)))(LicenseVerificationService.verifyLicenseKey(lk, _))
            }

            tryFromStorage
          }

        // A failed Try becomes an error here; on success the key and license id are saved, and the
        // Try results of the saves are ignored.
        Observable.from(triedFromStorage)
          .doOnNext { lc =>
            storeLicenseKey(licenseStore, lk)
            storeLicenseId(licenseStore, lc.license.LicenseID)
          }

      // An absent key on a server that has a stored key emits nothing, so the current
      // configuration stays in force.
      case None if licensedBefore(licenseStore) =>
        logger.debug("License key not set and server already licensed.")
        Observable.empty

      case None =>
        logger.debug("License key not set and server not licensed.")
        // Runs with the configuration still in force, before UNLICENSED is published, so it checks
        // the previous edition.
        extendShutdownTime(getLicenseConfiguration())
        Observable.just(LicenseConfiguration.UNLICENSED)
    } .doOnError { ex =>
      ex match {
        case ewc: ExceptionWithCode => logIncompliant("License verification failed.", ex, Some(ewc.code))
        case _ => logIncompliant("License verification failed.", ex, None)
      }

      val component = licenseStateState.get.component
      val configuration = licenseStateState.get.runtimeConfiguration
      rescheduleCallHome(component, configuration)
    }
    .retry
    .subscribe(licenseConfigurations)

  private def logIncompliant(msg: String, ex: Throwable, maybeLicensingCode: Option[LicensingCode]): Unit = {
    // Prefers the licensing code over the exception message; warn omits the stack trace while
    // debug includes it.
    val code = maybeLicensingCode.fold(s" (${ex.getMessage})")(c => s" (${c.code})")
    logger.warn(s"$msg This Dravivo environment may be incompliant with the Dravivo license terms$code.")
    logger.debug(s"$msg This Dravivo environment may be incompliant with the Dravivo license terms$code. Failure: ${ex.getMessage}", ex)
  }

  // Hides all but the last characters of the secret
  private def sanitize(secret: String): String = {
    // For "abcdef" the result is "****ef"; for two characters or fewer the repeat count is zero or
    // negative, no stars are produced and the secret comes back as is.
    val NumberOfCharsNotHidden: Int = 2
    "*" * (secret.length - NumberOfCharsNotHidden) + secret.takeRight(NumberOfCharsNotHidden)
  }

  /**
   * Order matters: the logging subscriber is attached first, then the stored key is pushed, then
   * the first call home runs, then the daily one is scheduled. Any exception becomes an
   * AdminException with code 10.
   */
  private[license] def start(core: InternalCore): Unit = {
    licenseStateState.get match {
      case LicenseServiceState(component, runtimeConfig, _) =>
        try {
          licenseConfigurations.subscribe(lc =>
            if (lc == LicenseConfiguration.UNLICENSED) {
              logger.debug("Finished configuring license: unlicensed")
            } else {
              logger.debug("Finished configuring license: valid")
            }
          )

          readStoredLicenseKey(licenseStore).subscribe(
            licenseKeys.onNext, // startup success
            e => logger.info(s"""Reading license from the License Store failed. Failure: ${e.getMessage}. Continuing ...""", e)
          )

          // Only this first call passes a failure action, so a failed startup call keeps retrying,
          // while a failed daily call waits for the next day.
          doCallHome(component, runtimeConfig, rescheduleCallHome(component, runtimeConfig))

          // The first run comes after the random delay in minutes, then every 1440 minutes.
          core.scheduleAtFixedRate(
            CustomActionFactory.createAction(
              component.createSystemContext(),
              () => doCallHome(component, runtimeConfig)),
            getCallHomeScheduleDelay(),
            60 * 24,
            TimeUnit.MINUTES
          )
        } catch {
          case e: Exception =>
            logger.error("Initializing the call-home license failed.", e)
            throw new AdminException("Reading the license key failed.", 10, e)
        }
    }
  }

  /**
   * Each key returned by the call is pushed into licenseKeys; onFailure is by-name, runs only on
   * error and defaults to nothing.
   */
  private def doCallHome(component: LocalComponent, runtimeConfig: MxRuntimeConfiguration, onFailure: => Unit = ()): Unit = {
    LicenseCallHome.callHome(component, runtimeConfig, logger)
      .subscribe(
        licenseKeys.onNext,
        ex => {
          ex match {
            case ewc: ExceptionWithCode => logIncompliant("Communication with the License Server failed.", ex, Some(ewc.code))
            case _ => logIncompliant("Communication with the License Server failed.", ex, None)
          }
          onFailure
        }
      )
  }

  /**
   * A one-shot action after callHomeRetryInterval seconds that re-arms itself on each failure, so
   * it repeats until a call succeeds.
   */
  private def rescheduleCallHome(component: LocalComponent, runtimeConfig: MxRuntimeConfiguration): Unit = {
    component.core.schedule(
      CustomActionFactory.createAction(
        component.createSystemContext(),
        () => doCallHome(component, runtimeConfig, rescheduleCallHome(component, runtimeConfig))),
      runtimeConfig.callHomeRetryInterval(),
      TimeUnit.SECONDS
    )
  }

  private def readStoredLicenseKey(licenseStore: LicenseStore): Observable[Option[LicenseKey]] = {
    licenseStore.read(LicenseKeyKey)
  }

  // including a random delay in minutes, to spread load on the backend:
  private def getCallHomeScheduleDelay(): Long = {
    // Picks a moment in the first two hours after the next midnight; at 22:00 with 30 drawn, the
    // target is 00:30, giving 150 minutes, and integer division drops leftover seconds.
    val minutesSinceMidnight = new Random().nextInt(120) // spread load over 2 hours
    val todayMidnight = LocalDateTime.of(LocalDate.now, LocalTime.MIDNIGHT)
    val nextScheduleMoment = todayMidnight.plusDays(1).plusMinutes(minutesSinceMidnight)
    Duration.between(LocalDateTime.now, nextScheduleMoment).getSeconds / 60
  }

  /**
   * Prefers the stored id; the computed fallback throws through get if the id cannot be computed.
   */
  def getLicenseId(component: LocalComponent): String =
    readStoredLicenseId(licenseStore)
      .getOrElse(computeLicenseId(component, licenseStateState.get.runtimeConfiguration).get)

  /**
   * runtimeStatus is by-name and is evaluated only for a developer edition. System.exit sits in
   * finally so the process ends even when shutdown throws.
   */
  def checkRuntimeDuration(runtime: MxRuntime, runtimeStatus: => RuntimeState): Unit = {
    val licenseConfiguration = getLicenseConfiguration()
    val state = licenseStateState.get
    if (licenseConfiguration.isDeveloperEdition
      && runtimeStatus == RuntimeState.RUNNING
      && System.currentTimeMillis() - state.beginTime >= DEVELOPER_EDITION_TIME) {
      // give it some time to finish pending requests before shutting down
      licenseStateState.modify(state.beginTime + 30000)
      logger.info("Maximum run time exceeded, framework is now terminating")
      try {
        runtime.shutdown()
      } finally {
        System.exit(0)
      }
    }
  }

  def getLicenseConfiguration(): LicenseConfiguration = {
    // Blocks only until the behavior subject replays its latest value, which is always present.
    licenseConfigurations.toBlocking.head
  }

  private def encodeBase64(ss: Array[Byte]): String = {
    Base64.getEncoder.encodeToString(ss)
  }

  /**
   * Any exception while reading the configuration or project becomes a Failure; the SHA-512 digest
   * is returned as Base64 text.
   */
  private def computeLicenseId(component: LocalComponent, runtimeConfiguration: MxRuntimeConfiguration): Try[String] = {
    def licenseIdSafe = {
      val secret = runtimeConfiguration.subscriptionSecret()
      val environmentName = runtimeConfiguration.environmentName
      val id = projectId(component)
      val licenseID = formattedLicenseIdString(secret, environmentName, id).getBytes(UTF_8)
      val md = java.security.MessageDigest.getInstance("SHA-512") // 512 bits are a lot but the string is probably shorter ...
      encodeBase64(md.digest(licenseID))
    }

    Try(licenseIdSafe)
  }

  private def projectId(component: LocalComponent) = {
    component.projectStore.getProject.getId
  }

  /**
   * Null secret or environment become empty, so a null secret with environment "prod" gives
   * "#prod#" followed by the project UUID.
   */
  private def formattedLicenseIdString(secret: String, environmentName: String, projectId: UUID) = {
    String.format("%s#%s#%s",
      Option(secret).getOrElse(""),
      Option(environmentName).getOrElse(""),
      projectId)
  }

  /**
   * Called with the current time only when the previous configuration was not developer edition.
   */
  private def extendShutdownTime(oldLicenseConfiguration: LicenseConfiguration): Unit =
    if (!oldLicenseConfiguration.isDeveloperEdition) {
      licenseStateState.modify(System.currentTimeMillis())
    }

  private[callhome] def initializeLicenseStore(runtimeConfig: MxRuntimeConfiguration): LicenseStore = {
    if (runtimeConfig.usePersistentLicenseStore()) PersistentLicenseStore
    else new InMemoryLicenseStore()
  }

  private def storeLicenseKey(licenseStore: LicenseStore, licenseKey: LicenseKey): Try[LicenseKey] = {
    licenseStore.save(LicenseKeyKey, licenseKey)
  }

  private def readStoredLicenseId(licenseStore: LicenseStore): Option[LicenseId] = {
    // Blocks for the first value of the store read; getLicenseId and the verification fallback
    // rely on this.
    licenseStore.read(LicenseIdKey).toBlocking.head
  }

  private def storeLicenseId(licenseStore: LicenseStore, licenseId: LicenseId): Try[LicenseId] = {
    licenseStore.save(LicenseIdKey, licenseId)
  }

  private def licensedBefore(licenseStore: LicenseStore) = {
    val maybeLicenseKey = licenseStore.read(LicenseKeyKey).toBlocking.head
    maybeLicenseKey.nonEmpty
  }

  /**
   * Goes through the same verification pipeline as stored and called-home keys; None takes the
   * unlicensed branches.
   */
  private[callhome] def applyLicenseKey(maybeKey: Option[LicenseKey]): Unit = {
    licenseKeys.onNext(maybeKey)
  }

  /**
   * Replaces the state, clears stored keys and ids, and republishes UNLICENSED so readers see the
   * reset immediately.
   */
  private[callhome] def initialize(licenseServiceState: LicenseServiceState): Unit = {
    licenseStateState.initializeState(licenseServiceState)
    licenseStore.clear()
    licenseConfigurations.onNext(LicenseConfiguration.UNLICENSED)
  }
}

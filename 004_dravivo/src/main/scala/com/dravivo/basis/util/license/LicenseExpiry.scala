/*
 * Represents license expiry as four states: not expired, about to expire, expired within a grace
 * period, and definitively expired. Each state can supply a warning text with instants formatted
 * in the JVM's default time zone. The companion holds the 30-day warning and grace windows and
 * derives their boundary instants from an expiry instant.
 */
package com.dravivo.basis.util.license

import com.dravivo.basis.util.license.LicenseExpiry._

import java.time.format.DateTimeFormatter
import java.time.temporal.{ChronoUnit, TemporalUnit}
import java.time.{Duration, Instant, ZoneId}
import scala.concurrent.duration.{DurationInt, FiniteDuration}

trait LicenseExpiry {
  /**
   * These defaults give NotExpired no warning and no hard expiry; of the states here, only
   * ExpiredDefinitive overrides the flag to true.
   */
  def isDefinitelyExpired: Boolean = false
  private[license] def warningMessage: Option[String] = None
}

object LicenseExpiry {
  val ScheduledCheckPeriod: FiniteDuration = 1.hour

  val AboutToExpirePeriod: Duration = Duration.ofDays(30L)
  val ExpiryGracePeriod: Duration = Duration.ofDays(30L)
  val ExpiryDateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
  val ExpiryTimeResolution: TemporalUnit = ChronoUnit.MINUTES

  /**
   * The warning window opens exactly 30 days before expiry, so an expiry 31 days away is still
   * outside it.
   */
  def beginOfAboutToExpireBy(expiresAt: Instant): Instant = expiresAt.minus(AboutToExpirePeriod)

  def endOfGracePeriodBy(expiresAt: Instant): Instant = expiresAt.plus(ExpiryGracePeriod)
}

object NotExpired extends LicenseExpiry

case class AboutToExpire(expiringAt: Instant) extends LicenseExpiry {
  override private[license] def warningMessage: Option[String] =
    Some(
      s"License will be expired at ${ExpiryDateFormatter.format(expiringAt)}!"
    )
}

case class ExpiredGracePeriod(expiredAt: Instant, gracePeriodEndingAt: Instant) extends LicenseExpiry {
  override private[license] def warningMessage: Option[String] =
    Some(
      s"License has been expired at ${ExpiryDateFormatter.format(expiredAt)}! System is running in a grace period for now. Grace period will be ended at ${ExpiryDateFormatter
        .format(expiredAt.plus(ExpiryGracePeriod))}!"
    )
}

case class ExpiredDefinitive(expiredAt: Instant) extends LicenseExpiry {
  override def isDefinitelyExpired: Boolean = true
  override private[license] def warningMessage: Option[String] =
    Some(
      s"License has been expired at ${ExpiryDateFormatter.format(expiredAt)}!"
    )
}

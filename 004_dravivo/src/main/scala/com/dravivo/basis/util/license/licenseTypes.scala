/*
 * Models a license and the runtime license configuration derived from it. Each type renders
 * readable text through describe, with LicenseConfiguration.describe embedding License.describe,
 * which joins each UserLimitation.describe. The companion apply turns a license plus a
 * verification flag into a configuration and keeps only limitations with a SPECIFIED amount.
 * UNLICENSED is a fixed fallback configuration. The Java accessors expose the limitations as a
 * java.util.List and the expiry as a nullable Date.
 */
package com.dravivo.basis.util.license

import java.util.Date

import com.dravivo.basis.util.license.LicenseEnums._
import spray.json._

import scala.jdk.CollectionConverters.SeqHasAsJava

case class UserLimitation(limitationType : UserLimitationType, amountType: UserAmountType, numberOfAllowedUsers : Int = 0) {
  /**
   * For example, 5 allowed users gives "5 <amount name> <limitation name>"; the count is 0 when
   * not supplied.
   */
  def describe =
    s"$numberOfAllowedUsers ${amountType.name} ${limitationType.name}"
}

case class License(LicenseID : String,
                   LicenseType : Option[LicenseType],
                   RuntimeMode: Option[Mode],
                   Company : String,
                   Components : Set[String],
                   Products: Map[String,Map[String,Any]],
                   SeparateAnonymousUsers : Boolean,
                   UserLimitations: Iterable[UserLimitation],
                   ExpirationDate: Option[Date]) {

  def describe: String = {
    // Absent optional fields print as "Unspecified", and Products prints through the Map's own
    // toString.
    s"""|- license type: ${LicenseType map (_.name) getOrElse "Unspecified"}
       |- runtime mode: ${RuntimeMode map (_.name) getOrElse "Unspecified"}
       |- company: $Company
       |- separate anonymous users: $SeparateAnonymousUsers
       |- expiration date: ${ExpirationDate map (_.toString) getOrElse "Unspecified"}
       |- components: ${Components.mkString(", ")}
       |- products: $Products
       |- user limitations: ${UserLimitations.map(_.describe).mkString(", ")}""".stripMargin
  }
}

case class LicenseConfiguration(license: License,
                                isDeveloperEdition : Boolean,
                                inLicenseTestMode : Boolean,
                                hasConcurrentUserRestrictions : Boolean ) {

  import com.dravivo.basis.util.license.callhome.JsonSupport._

  def getUserLimitationsAsJava = license.UserLimitations.toList.asJava
  /**
   * Yields null when the license has no expiration date.
   */
  def getExpirationDateAsJava = license.ExpirationDate.orNull
  /**
   * Needs the implicit License JSON writer brought in by the JsonSupport import.
   */
  def getLicenseAsJson = license.toJson.asJsObject

  def describe(): String = {
    s"""This license:
       |- is a developer license: $isDeveloperEdition
       |- has concurrent user restrictions: $hasConcurrentUserRestrictions
       |${license.describe}""".stripMargin
  }
}

object LicenseConfiguration {
  /**
   * The fallback has an empty identity, counts as developer edition with concurrent restrictions,
   * is not in test mode, and allows 6 concurrent users.
   */
  val UNLICENSED: LicenseConfiguration = LicenseConfiguration(License("", None, None, "", Set.empty, Map.empty, false,
    List(UserLimitation(UserLimitationType.CONCURRENT, UserAmountType.SPECIFIED, 6)), None), true, false, true)

  def apply(license: License,isVerified : Boolean): LicenseConfiguration = {
    val concurrentUserLimitation = license.UserLimitations.find(_.limitationType == UserLimitationType.CONCURRENT)
    val concurrentAnonymousUserLimitation = license.UserLimitations.find(_.limitationType == UserLimitationType.CONCURRENT_ANONYMOUS)
    // Runs before the filter below, so a concurrent limitation whose amount is not SPECIFIED still
    // sets this flag even though it is dropped. An unverified license always counts as restricted.
    val hasConcurrentUserRestrictions = (!isVerified) || concurrentUserLimitation.isDefined || concurrentAnonymousUserLimitation.isDefined
    // only limitations with a specified amount are kept
    val userLimitationsFiltered = license.UserLimitations.filter(_.amountType == UserAmountType.SPECIFIED)
    // isVerified = false makes both developer edition and test mode true.
    LicenseConfiguration(license.copy(UserLimitations = userLimitationsFiltered), !isVerified,!isVerified,hasConcurrentUserRestrictions)
  }
}

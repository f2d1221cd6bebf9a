/*
 * Defines closed sets of license settings: mode, user limitation type, user amount type and
 * license type. Each is a sealed class whose objects carry a name string. Each companion's apply
 * maps an exact, case-sensitive name to Some(value) and anything else to None, and unapply reuses
 * apply so a raw string can be matched in patterns. UserLimitationType also carries behaviour:
 * whether a login or user creation may skip counting, how current users are counted through a
 * LicenseContext, and whether the user being created counts.
 */
package com.dravivo.basis.util.license

object LicenseEnums {

  sealed abstract class Mode(val name: String)

  object Mode {
    def apply(name: String): Option[Mode] = name match {
      case TESTING.name    => Some(TESTING)
      case ACCEPTANCE.name => Some(ACCEPTANCE)
      case PRODUCTION.name => Some(PRODUCTION)
      case _               => None
    }

    def unapply(name: String): Option[Mode] = apply(name)

    object TESTING extends Mode("Testing")

    object ACCEPTANCE extends Mode("Acceptance")

    object PRODUCTION extends Mode("Production")
  }

  sealed abstract class UserLimitationType(val name: String) {
    // Determines whether the step to count users can be skipped
    def skip(isAnonymous: Boolean, isCreate: Boolean, separateAnonymousUsers: Boolean): Boolean

    def countUsers(licenseContext: LicenseContext, separateAnonymousUsers: Boolean): Long

    /**
     * By default the new user always counts; NAMED overrides this so that it counts only on
     * creation.
     */
    def includeNewUsers(isCreate: Boolean): Boolean = true
  }

  object UserLimitationType {
    def apply(name: String): Option[UserLimitationType] = name match {
      case NAMED.name                => Some(NAMED)
      case CONCURRENT.name           => Some(CONCURRENT)
      case CONCURRENT_ANONYMOUS.name => Some(CONCURRENT_ANONYMOUS)
      case _                         => None
    }

    def unapply(name: String): Option[UserLimitationType] = apply(name)

    object NAMED extends UserLimitationType("Named") {
      /**
       * Skips only anonymous events, so creating or logging in a non-anonymous user is still
       * counted.
       */
      override def skip(isAnonymous: Boolean, isCreate: Boolean, separateAnonymousUsers: Boolean): Boolean = isAnonymous

      override def countUsers(licenseContext: LicenseContext, separateAnonymousUsers: Boolean): Long = licenseContext.namedUserCount

      override def includeNewUsers(isCreate: Boolean): Boolean = isCreate
    }

    object CONCURRENT extends UserLimitationType("Concurrent") {
      /**
       * Skips user creation, and skips anonymous users when they have their own limit. For
       * example, isAnonymous=true with separateAnonymousUsers=false gives false, so that anonymous
       * session is checked against this limit.
       */
      override def skip(isAnonymous: Boolean, isCreate: Boolean, separateAnonymousUsers: Boolean): Boolean = isCreate || (isAnonymous && separateAnonymousUsers)

      override def countUsers(licenseContext: LicenseContext, separateAnonymousUsers: Boolean): Long =
        // With a separate anonymous limit, only non-anonymous sessions count. Otherwise both are
        // summed, so 7 non-anonymous plus 3 anonymous gives 10.
        if (separateAnonymousUsers) licenseContext.concurrentUserCount(false)
        else licenseContext.concurrentUserCount(false) + licenseContext.concurrentUserCount(true)
    }

    object CONCURRENT_ANONYMOUS extends UserLimitationType("ConcurrentAnonymous") {
      /**
       * Counts only anonymous events that are not user creation.
       */
      override def skip(isAnonymous: Boolean, isCreate: Boolean, separateAnonymousUsers: Boolean): Boolean = !isAnonymous || isCreate

      override def countUsers(licenseContext: LicenseContext, separateAnonymousUsers: Boolean): Long = licenseContext.concurrentUserCount(true)
    }

  }

  sealed abstract class UserAmountType(val name: String)

  object UserAmountType {
    def apply(name: String): Option[UserAmountType] = name match {
      case SPECIFIED.name => Some(SPECIFIED)
      case UNLIMITED.name => Some(UNLIMITED)
      case _              => None
    }

    def unapply(name: String): Option[UserAmountType] = apply(name)

    object SPECIFIED extends UserAmountType("Specified")

    object UNLIMITED extends UserAmountType("Unlimited")

  }

  sealed abstract class LicenseType(val name: String)

  object LicenseType {
    def apply(name: String): Option[LicenseType] = name match {
      case SUBSCRIPTION.name => Some(SUBSCRIPTION)
      case PERPETUAL.name    => Some(PERPETUAL)
      case _                 => None
    }

    def unapply(name: String): Option[LicenseType] = apply(name)

    object SUBSCRIPTION extends LicenseType("Subscription")

    object PERPETUAL extends LicenseType("Perpetual")

  }

}

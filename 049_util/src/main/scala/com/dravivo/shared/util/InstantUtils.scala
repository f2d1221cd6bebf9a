/*
 * Adds inclusive before and after comparisons to Instant through an implicit wrapper built on
 * compareTo.
 */
package com.dravivo.shared.util

import java.time.Instant

object InstantUtils {

  implicit class InstantOps(val instant: Instant) extends AnyRef {

    def isAfterOrEqual(other: Instant): Boolean = instant.compareTo(other) >= 0

    def isBeforeOrEqual(other: Instant): Boolean = instant.compareTo(other) <= 0

  }

}

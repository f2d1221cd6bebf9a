package com.dravivo.integration.util

import com.dravivo.basis.objectmanagement.member.{UpdateFailureInfo, Violation}
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.systemwideinterfaces.core.{DataValidationRuntimeException, UserException}

import scala.annotation.tailrec
import scala.reflect.ClassTag

object ThrowableUtil {

  /**
    * Adds extensions methods to deal with [[Throwable]]s.
    *
    * @param throwable The throwable.
    */
  implicit class RichThrowable(val throwable: Throwable) extends AnyVal {

    /**
      * Recursively determines if this or a nested throwable is caused by some type.
      *
      * @tparam T The throwable type.
      * @return `true` if there is a match, `false` otherwise.
      */
    def isCausedBy[T: ClassTag]: Boolean = findCause[T].nonEmpty

    /**
      * Recursively finds the cause that was thrown by a certain throwable type.
      *
      * @tparam T The throwable type.
      * @return The instance if there is a match.
      */
    def findCause[T: ClassTag]: Option[T] = {

      @tailrec
      def cause(parent: Option[Throwable]): Option[T] =
        parent match {
          // The ClassTag makes this type test real at runtime; without it, erasure would let every
          // throwable match.
          case Some(found: T) =>
            Some(found)
          case Some(found) =>
            // A null cause ends the walk through Option, and the result is then None.
            val next = Option(found.getCause)
            cause(next)
          case None =>
            None
        }

      // The walk starts at the throwable itself, so one already of type T matches before any cause
      // is looked at.
      cause(Some(throwable))
    }
  }

  /**
    * Extracts a [[DataValidationRuntimeException]] when present in the extractor's target.
    */
  object CausedByDataValidationRuntimeException {
    /**
     * These extractors let a catch clause use patterns like `case CausedByX(e)`. They accept only
     * RuntimeException targets and match at any depth of the cause chain.
     */
    def unapply(re: RuntimeException): Option[DataValidationRuntimeException] = re.findCause[DataValidationRuntimeException]
  }

  /**
    * Extracts a [[SecurityRuntimeException]] when present in the extractor's target.
    */
  object CausedBySecurityRuntimeException {
    def unapply(re: RuntimeException): Option[SecurityRuntimeException] = re.findCause[SecurityRuntimeException]
  }

  /**
    * Extracts the [[Violation]]s of a [[UpdateFailureInfo]] when present in the extractor's target.
    */
  object CausedByUpdateFailureInfo {
    /**
     * A match binds the violations, not the UpdateFailureInfo itself.
     */
    def unapply(re: RuntimeException): Option[Seq[Violation]] = re.findCause[UpdateFailureInfo].map(_.violations)
  }

  /**
    * Extracts a [[UserException]] when present in the extractor's target.
    */
  object CausedByUserException {
    def unapply(re: RuntimeException): Option[UserException] = re.findCause[UserException]
  }

  /**
    * Extracts an [[UnsupportedOperationException]] when present in the extractor's target.
    */
  object CausedByUnsupportedOperationException {
    def unapply(re: RuntimeException): Option[UnsupportedOperationException] = re.findCause[UnsupportedOperationException]
  }

}

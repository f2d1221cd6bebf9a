/*
 * Provides extractor objects for pattern matching on throwables. Each one tests the given
 * throwable and then follows its getCause chain until something matches or the cause is null, so a
 * wrapped failure still matches.
 */
package com.dravivo.basis.action.system

import com.dravivo.datastorage.exception.UpdateConflictException
import com.dravivo.systemwideinterfaces.connectionbus.data.ConcurrentModificationRuntimeException
import com.dravivo.systemwideinterfaces.core.UserException

import scala.annotation.tailrec
import scala.reflect.ClassTag

object ExceptionMatchers {
  object ObjectAlreadyDeletedException {
    @tailrec
    def unapply(e: Throwable): Boolean = e match {
      // Matches on message text rather than on type: any UserException whose message contains this
      // phrase counts, at any depth of the cause chain.
      case ex: UserException if ex.getMessage.contains("not exist anymore") => true
      case _ =>
        e.getCause match {
          case null => false
          case cause => unapply(cause)
        }
    }
  }

  @tailrec
  private def exceptionOrCauseMatches[T <: Throwable](e: Throwable)(implicit classTag: ClassTag[T]): Boolean = e match {
    case _: T => true
    case _ =>
      e.getCause match {
        case null => false
        case cause => exceptionOrCauseMatches[T](cause)
      }
  }

  object ConcurrentModificationException {
    def unapply(e: Throwable): Boolean =
      exceptionOrCauseMatches[ConcurrentModificationRuntimeException](e)
  }

  object UpdateConflictException {
    def unapply(e: Throwable): Boolean =
      exceptionOrCauseMatches[UpdateConflictException](e)
  }
}

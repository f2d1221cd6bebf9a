/*
 * Adds getOrRecover to any Try, returning a Success's value or the handler's result for a
 * Failure's exception.
 */
package com.dravivo.shared.util

import scala.util.Failure
import scala.util.Success
import scala.util.Try

object TryUtils {
  implicit final class TryOps[A](val value: Try[A]) extends AnyVal {
    def getOrRecover[B >: A](f: Throwable => B): B = {
      value match {
        case Success(v) => v
        case Failure(e) => f(e)
      }
    }
  }
}

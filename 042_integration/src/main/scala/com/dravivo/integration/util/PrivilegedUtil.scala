package com.dravivo.integration.util

import java.security.{AccessController, PrivilegedActionException, PrivilegedExceptionAction}

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import scala.util.{Failure, Try}

/**
  * Utility methods for creating priviliged actions.
  */
object PrivilegedUtil {

  /**
    * Perform in a priviliged context. Be careful when using this.
    *
    * @param func The logic to perform.
    * @tparam T Any result type.
    * @return The result from the function applied.
    */
  def withPrivileged[T](func: => T): Try[T] =
    // doPrivileged wraps only checked exceptions from func in PrivilegedActionException; unchecked
    // ones escape it unchanged and Try captures them as they are.
    Try {
      AccessController.doPrivileged(new PrivilegedExceptionAction[T] {
        def run: T = func
      })
    } recoverWith {
      // The whole action exception becomes the cause, so the original checked exception sits two
      // levels down the cause chain.
      case actionException: PrivilegedActionException => Failure(new DravivoRuntimeException(actionException))
    }
}

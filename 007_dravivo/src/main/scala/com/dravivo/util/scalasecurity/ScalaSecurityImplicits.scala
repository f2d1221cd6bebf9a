/*
 * Implicit conversions let a Scala zero-argument function be passed where Java's privileged action
 * interfaces are expected, with run() calling the function.
 */
package com.dravivo.util.scalasecurity

import java.security.{PrivilegedAction, PrivilegedExceptionAction}

import scala.language.implicitConversions

object ScalaSecurityImplicits {

  implicit def toPrivilegedAction[A](f: () => A): PrivilegedAction[A] = new PrivilegedAction[A] {
    def run(): A = f()
  }

  /**
   * The expected target type decides which of the two conversions applies.
   */
  implicit def toPrivilegedExceptionAction[A](f: () => A): PrivilegedExceptionAction[A] = new PrivilegedExceptionAction[A] {
    def run(): A = f()
  }
}

/*
 * Provides small helpers for discarding values, checked casts into Option, partial-function
 * matching on any value and Base64-encoded digests.
 */
package com.dravivo.shared.util

import java.security.MessageDigest
import java.util.Base64
import scala.reflect.ClassTag

object MiscUtils {
  def ignoreResult[A](ignored: A): Unit = ()

  implicit class AnyValueOps(val value: Any) extends AnyVal {
    /**
     * The ClassTag lets the pattern check the runtime class, and a null value yields None.
     */
    def asOptionOf[A: ClassTag]: Option[A] = {
      Option(value).collect {
        case v: A => v
      }
    }
  }

  implicit class MatchEx[A](val value: A) extends AnyVal {

    def ifMatch(pf: PartialFunction[A, Unit]): Boolean = pf.isDefinedAt(value)

    def whenMatch[B](pf: PartialFunction[A, B]): Option[B] = pf.lift(value)

  }

  def calculateHash(algorithmName: String, data: Array[Byte]): String =
    // MessageDigest.getInstance throws NoSuchAlgorithmException for an unknown algorithm name.
    Base64.getEncoder.encodeToString(MessageDigest.getInstance(algorithmName).digest(data))

}

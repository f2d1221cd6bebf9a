/*
 * Chooses a hashing scheme and wraps stored or new secrets in a common verify interface. Stored
 * strings are routed by their braced tag, new values by the configured default algorithm. Blank
 * stored strings get a wrapper that rejects every value. The shared digest helper is used by the
 * salted and non-salted digest wrappers.
 */
package com.dravivo.util.hash

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import com.dravivo.basis.conf.Configuration
import com.dravivo.model.HashAlgorithmType.{BCRYPT, MD5, SHA, SHA256, SSHA256}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

object HashInfo {
  private[hash] def createMessageDigest(algorithm: String, salt: Array[Byte], unhashedValue: Array[Byte]) = try {
    val md = MessageDigest.getInstance(algorithm)
    // An empty salt skips update, so the digest covers only the value bytes.
    if (salt.length > 0) {
      md.update(salt)
    }
    md.digest(unhashedValue)
  } catch {
    // Only an unknown algorithm name is caught here, and it is rethrown as the project's runtime
    // exception.
    case e: NoSuchAlgorithmException => throw new DravivoRuntimeException("Password Hashing error: " + e.getMessage)
  }

  def getInstanceByHashedValue(hashedValue: String): HashInfo =
    // A null or empty stored value gives NoHashInfo, whose verify returns false for any input.
    if (hashedValue != null && !hashedValue.isEmpty) {
      if (hashedValue.startsWith("{BCrypt}")) {
        BCryptInfo.createByHashedValue(hashedValue)
      } else if (hashedValue.startsWith("{SSHA256}")) {
        SSHA256Info.createByHashedValue(hashedValue)
      } else {
        // Any other string, tagged or not, goes to NonSaltedHashInfo, which infers the algorithm
        // from its tag or its decoded length.
        NonSaltedHashInfo.createByHashedValue(hashedValue)
      }
    } else {
      NoHashInfo(hashedValue)
    }

  def getInstanceByUnhashedValue(configuration: Configuration, unhashed: String): HashInfo = {
    // A null input is hashed as the empty string rather than failing.
    val unhashedValue = Option(unhashed).getOrElse("")

    val algorithm = configuration.getDefaultHashAlgorithm
    algorithm match {
      case BCRYPT => BCryptInfo.createByUnhashedValue(unhashedValue, configuration.getBCryptCost)
      case SSHA256 => SSHA256Info.createByUnhashedValue(unhashedValue)
      case MD5 | SHA | SHA256 => NonSaltedHashInfo.createByUnhashedValue(unhashedValue, algorithm)
      case _ => throw new DravivoRuntimeException(s"Unsupported hash algorithm '${algorithm}'.")
    }
  }

  private[hash] case class NoHashInfo(override val hashedValue: String) extends HashInfo {
    override val unhashedValue: Option[String] = None

    override def verify(valueToVerify: String): Boolean = false
  }
}

trait HashInfo {
  val unhashedValue: Option[String]

  val hashedValue: String

  def verify(valueToVerify: String): Boolean
}

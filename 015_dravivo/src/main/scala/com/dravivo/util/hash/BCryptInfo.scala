/*
 * Wraps a BCrypt hash stored behind a braced algorithm tag. One factory hashes plaintext with a
 * fresh salt at the given cost, the other wraps an already tagged string, and verify strips the
 * tag before checking.
 */
package com.dravivo.util.hash

import com.dravivo.model.HashAlgorithmType
import org.mindrot.jbcrypt.BCrypt

object BCryptInfo {
  // payload: {BCrypt}<bcrypt hash>
  private val Prefix = "{" + HashAlgorithmType.BCRYPT.stringValue + "}"

  def createByHashedValue(hashedValue: String): BCryptInfo = new BCryptInfo(hashedValue, None)

  def createByUnhashedValue(unhashedValue: String, cost: Int): BCryptInfo = {
    val hashedPassword = BCrypt.hashpw(unhashedValue, BCrypt.gensalt(cost))
    val hashedValue = Prefix + hashedPassword
    new BCryptInfo(hashedValue, Some(unhashedValue))
  }
}

class BCryptInfo private(override val hashedValue: String, override val unhashedValue: Option[String]) extends HashInfo {
  /**
   * The tag length is cut off by position and its content is not checked, so a value without the
   * tag loses its first characters.
   */
  override def verify(valueToVerify: String): Boolean = BCrypt.checkpw(valueToVerify, hashedValue.substring(BCryptInfo.Prefix.length))
}

/*
 * Handles salted SHA-256 values stored as a tag plus Base64 of the digest followed by the salt.
 * Creation draws an 8-byte random salt, hashes the salt then the value, and encodes both. Parsing
 * splits the bytes back apart, and verify repeats the salted digest and compares.
 */
package com.dravivo.util.hash

import java.security.SecureRandom
import java.util
import java.util.Base64

import com.dravivo.model.HashAlgorithmType._

object SSHA256Info {
  private val Prefix = "{" + SSHA256.stringValue + "}" // payload: {SSHA256}<Base64(hash,salt)>

  private val DefaultSaltLength = 8

  /**
   * The lazy modifier means the generator is created only when the first salt is made.
   */
  private lazy val Random = new SecureRandom()

  def createByHashedValue(hashedValue: String): SSHA256Info = {
    val hashAndSalt = Base64.getDecoder.decode(hashedValue.substring(Prefix.length).getBytes)
    // The first 256 / 8 = 32 bytes are the digest. With an 8-byte salt the decoded array is 40
    // bytes, and bytes 32 to 39 become the salt.
    val hash = util.Arrays.copyOf(hashAndSalt, 256 / java.lang.Byte.SIZE)
    val salt = util.Arrays.copyOfRange(hashAndSalt, 256 / java.lang.Byte.SIZE, hashAndSalt.length)
    new SSHA256Info(hashedValue, None, hash, salt)
  }

  def createByUnhashedValue(unhashedValue: String): SSHA256Info = {
    val salt = generateSalt()
    val hash = HashInfo.createMessageDigest("SHA-256", salt, unhashedValue.getBytes)
    val hashAndSalt = Base64.getEncoder.encodeToString(hash ++ salt)
    val hashedValue = Prefix + hashAndSalt
    new SSHA256Info(hashedValue, Some(unhashedValue), hash, salt)
  }

  private def generateSalt() = {
    val salt = new Array[Byte](DefaultSaltLength)
    Random.nextBytes(salt)
    salt
  }
}

class SSHA256Info private(override val hashedValue: String, override val unhashedValue: Option[String], hash: Array[Byte],
                          salt: Array[Byte]) extends HashInfo {
  override def verify(valueToVerify: String): Boolean = {
    // The salt is fed before the value, matching the order used at creation.
    val hashToVerify = HashInfo.createMessageDigest("SHA-256", salt, valueToVerify.getBytes)
    util.Arrays.equals(hash, hashToVerify)
  }
}

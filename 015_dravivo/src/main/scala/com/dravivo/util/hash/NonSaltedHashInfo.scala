/*
 * Handles unsalted MD5, SHA-1 and SHA-256 digests stored as Base64, with or without a braced tag.
 * Parsing takes the algorithm from the tag, or else from the decoded digest length. Verify
 * recomputes the digest with the same algorithm and compares bytes.
 */
package com.dravivo.util.hash

import java.util
import java.util.Base64

import com.dravivo.model.HashAlgorithmType
import com.dravivo.model.HashAlgorithmType._

object NonSaltedHashInfo {
  /**
   * Maps each supported type to the name MessageDigest expects.
   */
  private val Prefixes = Map[HashAlgorithmType, String](
    MD5 -> "MD5",
    SHA -> "SHA-1",
    SHA256 -> "SHA-256"
  )

  def createByHashedValue(hashedValue: String): NonSaltedHashInfo = {
    // The tag length is skipped before decoding: "{MD5}" and "{SHA}" are 5 characters, "{SHA256}"
    // is 8. An untagged value decodes from position 0.
    val (prefixAlgorithm, prefixLength) = {
      if (hashedValue.startsWith("{MD5}"))
        (MD5, 5)
      else if (hashedValue.startsWith("{SHA}"))
        (SHA, 5)
      else if (hashedValue.startsWith("{SHA256}"))
        (SHA256, 8)
      else
        (NONE, 0)
    }
    val hash = Base64.getDecoder.decode(hashedValue.substring(prefixLength).getBytes)
    val algorithm = if (prefixAlgorithm != NONE) prefixAlgorithm
    else hash.length match {
      case 16 => MD5
      case 20 => SHA
      case 32 => SHA256
      case _ => throw new IllegalArgumentException("Hash Algorithm could not be determined from hashed value.")
    }
    new NonSaltedHashInfo(hashedValue, None, algorithm, hash)
  }

  def createByUnhashedValue(unhashedValue: String, algorithm: HashAlgorithmType): NonSaltedHashInfo = {
    val hash = HashInfo.createMessageDigest(Prefixes(algorithm), Array.empty, unhashedValue.getBytes)
    // The new value is always tagged, so parsing it later uses the tag rather than the length.
    val hashedValue = "{" + algorithm.stringValue + "}" + Base64.getEncoder.encodeToString(hash)
    new NonSaltedHashInfo(hashedValue, Some(unhashedValue), algorithm, hash)
  }
}

class NonSaltedHashInfo private(override val hashedValue: String, override val unhashedValue: Option[String],
                                algorithm: HashAlgorithmType, hash: Array[Byte]) extends HashInfo {
  override def verify(valueToVerify: String): Boolean = {
    val hashToVerify = HashInfo.createMessageDigest(NonSaltedHashInfo.Prefixes(algorithm), Array.empty, valueToVerify.getBytes)
    util.Arrays.equals(hash, hashToVerify)
  }
}

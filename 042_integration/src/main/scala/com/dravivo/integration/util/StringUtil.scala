package com.dravivo.integration.util

import java.net.{URI, URLDecoder}
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import com.dravivo.shared.util.Base64Decoder
import com.dravivo.util.URLEncoder
import org.apache.commons.lang3.StringUtils

object StringUtil {

  /**
    * Adds several calculated properties to every [[String]].
    *
    * @param s the string
    */
  implicit class RichString(val s: String) extends AnyVal {

    /**
      * Check if the string is null or empty.
      *
      * @return `true` if the string is `null` or empty.
      */
    def isNullOrEmpty: Boolean = StringUtils.isEmpty(s)

    /**
     * Both null and "" map to None, so callers never get Some of an empty string.
     */
    def toOption: Option[String] =
      if (isNullOrEmpty) {
        None
      } else {
        Some(s)
      }

    /**
     * Only one character after the match is skipped, so "a::b" with "::" gives ":b". With no match
     * the result is "", not the input.
     */
    def removeBeforeFirst(splitter: String): String = {
      val index = s.indexOf(splitter)
      if (index == -1) {
        ""
      } else {
        s.substring(index + 1)
      }
    }

    /**
     * With no match the result is "", not the input; "a/b/c" on '/' gives "a/b".
     */
    def removeAfterLast(splitter: Char): String = {
      val index = s.lastIndexOf(splitter)
      if (index == -1) {
        ""
      } else {
        s.substring(0, index)
      }
    }

    /**
     * Splits at the first occurrence only: "a=b=c" on '=' gives ("a", Some("b=c")).
     */
    def splitOnFirst(splitter: Char): (String, Option[String]) = {
      val index = s.indexOf(splitter)
      if (index == -1) {
        (s, None)
      } else {
        (s.substring(0, index), Some(s.substring(index + 1)))
      }
    }

    def splitOnLast(splitter: Char): (String, Option[String]) = {
      val lastIndex = s.lastIndexOf(splitter)
      if (lastIndex == -1) {
        (s, None)
      } else {
        (s.substring(0, lastIndex), Some(s.substring(lastIndex + 1)))
      }
    }

    def splitTakeLast(splitter: Char): String = splitTakeLast(String.valueOf(splitter))

    /**
     * With no match lastIndex is -1, so substring(0) returns the whole string.
     */
    def splitTakeLast(splitter: String): String = {
      val lastIndex = s.lastIndexOf(splitter)
      s.substring(lastIndex + 1)
    }

    /**
     * split drops trailing empty strings, so "a/" splits to ["a"]. That is why case 1 checks the
     * last character to give ("a", Some("")).
     */
    def splitTakeLast2(splitter: Char): (String, Option[String]) =
      if (isNullOrEmpty) {
        (s, None)
      } else {
        val splitValues = s.split(splitter)
        splitValues.length match {
          // Only separators, such as "//", split to an empty array.
          case 0 => (s, None)
          case 1 =>
            if (s.last == splitter) {
              (splitValues(0), Some(""))
            } else {
              (splitValues(0), None)
            }
          case 2 => (splitValues(0), Some(splitValues(1)))
          // Keeps the last two segments: "a/b/c" on '/' gives ("b", Some("c")).
          case _ => (splitValues(splitValues.length - 2), Some(splitValues(splitValues.length - 1)))
        }
      }

    /**
      * Concatenates a [[String]] containing an URL with another [[String]] containing either a partial path, query, or fragment.
      *
      * @param part the (partial) path, query, or fragment
      * @return the concatenated URL
      */
    def concatUrl(part: String): String =
      // Only the base's trailing slash is checked. A leading slash on part is kept, so "h/" with
      // "/x" gives "h//x".
      if (StringUtils.endsWith(s, "/"))
        s + part
      else
        s + "/" + part

    /**
      * Decode a base-64 (MIME) encoded string to an array of bytes.
      *
      * @return the byte array
      */
    def toDecodedBase64Bytes: Array[Byte] = Base64Decoder.decode(s)

    /**
      * Converts a BASE64 encoded string into a [[StoredByteArrayInputStream]].
      *
      * @return The stream.
      */
    def toDecodedBase64Stream: StoredByteArrayInputStream = new StoredByteArrayInputStream(toDecodedBase64Bytes)

    /**
      * Converts a plain string into a BASE64 encoded string.
      *
      * @return The BASE64 encode string.
      */
    def toBase64String: String = Base64.getEncoder.encodeToString(toByteArray)

    /**
      * Decodes a base-64 (MIME) encoded string to a [[String]].
      *
      * @return the decoded [[String]]
      */
    def toDecodedBase64String: String = new String(toDecodedBase64Bytes, StandardCharsets.UTF_8)

    /**
      * Encodes a string as a UTF-8 array of bytes.
      *
      * @return the UTF-8 byte array
      */
    def toByteArray: Array[Byte] = Option(s).fold(Array[Byte]())(_.getBytes(StandardCharsets.UTF_8))

    /**
      * Returns an [[StoredByteArrayInputStream]] which by itself returns the UTF-8 bytes of the string when read from.
      *
      * @return the [[StoredByteArrayInputStream]]
      */
    def toInputStream = new StoredByteArrayInputStream(toByteArray)

    /**
      * Converts a [[String]] to a [[URI]] when possible.
      *
      * @return the [[String]] as a [[URI]]
      * @throws java.net.URISyntaxException when the [[String]]'s syntax does not comply with RFC 2396
      */
    def toUri = new URI(s.trim)

    /**
      * Replace a collection of substrings with another collection of substrings.
      *
      * @param replacements Substrings to match and their replacements.
      * @return With replacements applied.
      */
    def replace(replacements: Map[String, String]): String =
      // Replacements run one after another in map order, so a later pair also rewrites text
      // produced by an earlier one.
      replacements.foldLeft(s)((a, b) => a.replace(b._1, b._2))

    def encodedUrl: String = URLEncoder.encode(s)

    def toDecodedUrl: String = URLDecoder.decode(s, StandardCharsets.UTF_8.toString)

    /**
     * "%25" is decoded last, so "%257C" becomes "%7C" and not "|".
     */
    def pathDecode: String =
      s
        .replace("%7C", "|")
        .replace("%3A", ":")
        .replace("%5E", "^")
        .replace("%25", "%")

    /**
     * "%" must be encoded first, or the escapes added by the next steps would have their "%"
     * encoded again.
     */
    def pathEncode: String =
      s
        .replace("%", "%25")
        .replace("|", "%7C")
        .replace(":", "%3A")
        .replace("^", "%5E")

  }

}

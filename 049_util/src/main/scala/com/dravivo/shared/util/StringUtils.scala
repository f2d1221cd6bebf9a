package com.dravivo.shared.util

import scala.util.matching.Regex

object StringUtils {

  /**
    * Represents a failed index search.
    */
  private val INDEX_NOT_FOUND = -1

  /**
    * Checks if a String is empty ("") or null.
    */
  def isEmpty(cs: String): Boolean = cs == null || cs.isEmpty

  /**
    * Checks if a String is not empty (""  and not null).
    */
  def isNotEmpty(cs: String): Boolean = isEmpty(cs) != true

  /**
    * Checks if a String is whitespace, empty ("") or null.
    */
  def isBlank(cs: String): Boolean = isEmpty(cs) || cs.forall(c => Character.isWhitespace(c))

  /**
    * Checks if a String is not empty (""  and not null) and not whitespace only.
    */
  def isNotBlank(cs: String): Boolean = isBlank(cs) != true

  /**
    * Removes all occurrences of a character from within the source String.
    */
  def remove(str: String, remove: Char): String = {
    if (isEmpty(str)) {
      str
    } else {
      str.filterNot( _ == remove)
    }
  }

  /**
    * Counts how many times the substring appears in the larger String.
    */
  def countMatches(str: String, sub: String): Int = {
    if (isEmpty(str) || isEmpty(sub)) {
      0
    } else {
      // The substring is quoted so regex characters match literally. Matches do not overlap:
      // "aaaa" with "aa" gives 2, not 3.
      Regex.quote(sub).r.findAllMatchIn(str).length
    }
  }

  /**
    * Gets the substring before the first occurrence of a separator.  The separator is not returned.
    */
  def substringBefore(str: String, separator: String): String = {
    if (isEmpty(str) || separator == null) {
      str
    } else if (separator.isEmpty) {
      ""
    } else {
      val pos = str.indexOf(separator)
      if (pos == INDEX_NOT_FOUND) {
        str
      } else {
        str.substring(0, pos)
      }
    }
  }

  /**
    * Gets the substring after the first occurrence of a separator.  The separator is not returned.
    */
  def substringAfter(str: String, separator: String): String = {
    if (isEmpty(str)) {
      str
    } else if (separator == null) {
      ""
    } else {
      // An empty separator is found at index 0, so the whole str is returned.
      val pos = str.indexOf(separator)
      if (pos == INDEX_NOT_FOUND) {
        ""
      } else {
        str.substring(pos + separator.length)
      }
    }
  }

  /**
    * Gets the substring after the last occurrence of a separator. The separator is not returned.
    */
  def substringAfterLast(str: String, separator: String): String = {
    if (isEmpty(str)) {
      str
    } else if (isEmpty(separator)) {
      ""
    } else {
      val lastIndexOf: Int = str.lastIndexOf(separator)
      if( INDEX_NOT_FOUND == lastIndexOf){
        ""
      } else if (lastIndexOf == (str.length-separator.length)) {
        ""
      } else {
        // For "a.b.c" with "." this gives "c".
        str.substring(lastIndexOf + separator.length)
      }
    }
  }

  /**
    * Gets the substring before the last occurrence of a separator.  The separator is not returned.
    */
  def substringBeforeLast(str: String, separator: String): String = {
    if (isEmpty(str) || isEmpty(separator)) {
      str
    } else if ( INDEX_NOT_FOUND == str.lastIndexOf(separator)) {
      str
    } else{
      // For "a.b.c" with "." this gives "a.b".
      str.substring(0, str.lastIndexOf(separator))
    }
  }

  /**
    * Joins the elements of the provided array into a single String containing the provided list of elements.
    */
  def join(array: Array[Any], separator: String): String = {
    if(array == null){
      null
    } else {
      // Null elements become empty text and a null separator joins with nothing, e.g. [a, null, b]
      // with "," gives "a,,b".
      array.map(x => Option(x).getOrElse("") ).mkString(Option(separator).getOrElse(""))
    }
  }

  /**
    * Uncapitalizes a String, changing the first character to lower case as per [[java.lang.Character#toLowerCase(char)]].
    */
  def uncapitalize(str: String): String = {
    if(isEmpty(str)){
      str
    } else {
      // Only the first char is lowered: "FooBar" gives "fooBar".
      s"${str.head.toLower}${str.tail}"
    }
  }

  /**
    * Escapes the characters in a String using XML entities.
    */
  def escapeXml(xml: String) : String = {

    val especialEscape =  Map( "&" -> "amp", "\'" -> "apos", "\"" -> "quot", "<" -> "lt", ">" -> "gt")
    // Each alternative is a key of especialEscape, so the lookup below always finds an entry. All
    // matches are replaced in one pass, so "&lt;" becomes "&amp;lt;".
    val escapePattern = "&|\'|\"|<|>".r

    if(isEmpty(xml)){
      xml
    } else{
      escapePattern.replaceAllIn( xml,  m => {
        "&" + especialEscape(m.group(0)) + ";"
      })
    }

  }

  /**
    * Unescapes a string containing XML entity escapes to a string containing the actual Unicode characters corresponding to the escapes.
    */
  def unescapeXml(xml: String) : String =  {

    val especialEscaped = Map( "amp" -> "&","apos" -> "\'", "quot" -> "\"",  "lt" -> "<", "gt" -> ">")
    // Group 1 is the whole entity body, group 2 the numeric part after '#', and group 3 is set
    // only for the hex form.
    val escapedPattern = "&(amp|apos|quot|lt|gt|#((x|X)[0-9a-fA-F]+|[0-9]+));".r

    def unicode( entityValue : Int) : Array[Char] = {
      if( entityValue > Character.MAX_VALUE){
        // Code points above 0xFFFF need a surrogate pair, so "&#x1F600;" yields two chars.
        Character.toChars(entityValue).take(2)
      } else {
        Array(entityValue.asInstanceOf[Char])
      }
    }

    def unescapeMatch(matched: scala.util.matching.Regex.Match) : String = {
      try {
        if ( matched.group(3) != null) { //Hex
          // drop(1) strips the x or X, so "&#x41;" parses "41" as hex and gives "A".
          new String(unicode(Integer.parseInt(matched.group(2).drop(1), 16)))
        }else if ( matched.group(2) != null) { //Unicode
          new String(unicode(matched.group(2).toInt))
        }else { //Escaped
          // Numeric forms always set group 2, so here group 1 is one of the five names and the
          // lookup finds it.
          especialEscaped(matched.group(1))
        }
      } catch {
        // A number too large for Int leaves the entity text unchanged, e.g. "&#99999999999;" stays
        // as written.
        case nfe : NumberFormatException =>
          matched.group(0)
        // A value above the highest code point is also left as written.
        case iae : IllegalArgumentException =>
          matched.group(0)
      }
    }

    if(isEmpty(xml)){
      xml
    } else {
      // decoded text may contain '$' or '\', which must not be read as group references
      escapedPattern.replaceAllIn( xml,  m => Regex.quoteReplacement(unescapeMatch(m)))
    }

  }

}

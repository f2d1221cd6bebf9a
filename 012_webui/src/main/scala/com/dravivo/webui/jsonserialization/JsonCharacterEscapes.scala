/*
 * Supplies a Jackson CharacterEscapes whose ASCII table is the standard JSON table extended so the
 * line and paragraph separators also get standard escapes; no custom codes are set, so
 * getEscapeSequence returns null.
 */
package com.dravivo.webui.jsonserialization

import java.util
import com.fasterxml.jackson.core.SerializableString
import com.fasterxml.jackson.core.io.CharacterEscapes

class JsonCharacterEscapes extends CharacterEscapes {

  private val escapes = JsonCharacterEscapes.asciiEscapesForJson

  override def getEscapeCodesForAscii(): Array[Int] = escapes

  override def getEscapeSequence(paramInt: Int): SerializableString = null
}
object JsonCharacterEscapes extends Serializable {

  def asciiEscapesForJson: Array[Int] = {
    // Copying to length 8234 fills the new entries with 0, meaning no escape, and makes indexes
    // 8232 and 8233 valid.
    val result = util.Arrays.copyOf(CharacterEscapes.standardAsciiEscapesForJSON(), 8234)
    // also escape the unicode line and paragraph separators
    result(8232) = -1
    result(8233) = -1;
    result
  }

}

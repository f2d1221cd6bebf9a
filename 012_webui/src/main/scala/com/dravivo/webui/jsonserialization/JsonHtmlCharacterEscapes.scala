package com.dravivo.webui.jsonserialization

import com.fasterxml.jackson.core.SerializableString
import com.fasterxml.jackson.core.io.CharacterEscapes

/**
 * Using this escaper, the JSON can be injected in a HTML page.
*/
class JsonHtmlCharacterEscapes extends CharacterEscapes {

  /**
   * Takes its own fresh copy, so these changes never reach JsonCharacterEscapes.
   */
  private val escapes = JsonCharacterEscapes.asciiEscapesForJson
  // and force escaping of HTML/XML sensitive chars:
  escapes('<') = CharacterEscapes.ESCAPE_STANDARD
  escapes('>') = CharacterEscapes.ESCAPE_STANDARD
  escapes('&') = CharacterEscapes.ESCAPE_STANDARD
  escapes('\'') = CharacterEscapes.ESCAPE_STANDARD

  override def getEscapeCodesForAscii(): Array[Int] = escapes

  override def getEscapeSequence(paramInt: Int): SerializableString = null
}

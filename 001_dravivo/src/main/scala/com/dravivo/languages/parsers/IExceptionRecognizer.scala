/*
 * Declares access to a Java list of ANTLR recognition exceptions that implementers supply.
 */
package com.dravivo.languages.parsers

import java.util

import org.antlr.v4.runtime.RecognitionException

trait IExceptionRecognizer {

  def getRecognitionExceptions: util.List[RecognitionException]

}

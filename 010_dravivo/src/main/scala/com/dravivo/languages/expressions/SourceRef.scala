/*
 * Line and position pair marking where an expression starts.
 */
package com.dravivo.languages.expressions

case class SourceRef(line: Int, position: Int)

/*
 * Checks whether a token is one of six arithmetic operators.
 */
package com.dravivo.datastorage.xpath

private object MathOperators {

  private val mathOperators = Set("+", "-", "*", ":", "div", "mod")

  /**
   * Exact, case-sensitive match, so "DIV" returns false.
   */
  def contains(op: String): Boolean = mathOperators.contains(op)

}

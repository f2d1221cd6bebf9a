/*
 * Holds a constraint's expressions and compares two constraints as sets, ignoring order and
 * duplicates.
 */
package com.dravivo.languages.mxpath.ast

import com.dravivo.languages.expressions.Expr

case class MxPathConstraint(expressions: List[Expr]) {
  def equalsIgnoreSequence(that: MxPathConstraint): Boolean = {
    this.expressions.toSet == that.expressions.toSet
  }
}

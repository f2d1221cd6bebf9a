/*
 * Defines the fixed set of aggregate functions, each printing as its upper-case name, and gives a
 * case-insensitive lookup from token text to these objects.
 */
package com.dravivo.languages.mxpath.ast

import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import java.util.Locale

sealed abstract class AggregateFunction(name: String) {
  override def toString: String = name
}

object AggregateFunction {
  object Sum extends AggregateFunction("SUM")

  object Max extends AggregateFunction("MAX")

  object Min extends AggregateFunction("MIN")

  object Avg extends AggregateFunction("AVG")

  object Count extends AggregateFunction("COUNT")

  /**
   * The map is keyed by each object's toString, so apply finds a new function only once it is
   * added to this Seq.
   */
  private val all: Map[String, AggregateFunction] = Seq(
    Sum, Max, Min, Avg, Count
  ).map(v => v.toString -> v).toMap

  /**
   * Lookup ignores case, e.g. "avg" gives Avg; an unknown name throws DravivoRuntimeException.
   */
  def apply(token: String): AggregateFunction = {
    // Upper-casing with the English locale keeps locale-specific case rules, such as the Turkish
    // dotless i, from breaking the match.
    all.getOrElse(token.toUpperCase(Locale.ENGLISH), throw new DravivoRuntimeException("Unknown aggregate function: " + token))
  }
}

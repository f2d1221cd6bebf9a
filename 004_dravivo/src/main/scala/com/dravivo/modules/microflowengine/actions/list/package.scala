/*
 * Provides a package-level helper that turns common numeric values into java.math.BigDecimal.
 */
package com.dravivo.modules.microflowengine.actions

package object list {
  /**
    * Converts common basic types to a BigDecimal.
    */
  def asBigDecimal(a: Any): java.math.BigDecimal = {
    a match {
      case i: java.lang.Integer => new java.math.BigDecimal(i)
      case l: java.lang.Long => new java.math.BigDecimal(l)
      case d: java.math.BigDecimal => d
      case null => null
      // Other values are parsed from toString, which throws NumberFormatException when the text is
      // not numeric.
      case x => new java.math.BigDecimal(x.toString)
    }
  }
}

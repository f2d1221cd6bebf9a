package com.dravivo.datastorage.xpath

/** XPath Expression */
sealed trait Expr {

  /** Whether this expression or any of its descendants are a <code>MathExpr</code> */
  def containsMathExpr : Boolean
}

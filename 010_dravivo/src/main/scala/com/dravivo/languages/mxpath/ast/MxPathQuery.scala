/*
 * Renders a query as //path text, wrapped as function(//path) when an aggregate is set.
 */
package com.dravivo.languages.mxpath.ast

case class MxPathQuery(pathExpr: PathExpr, aggregateFunction: Option[AggregateFunction] = None) {
  override def toString: String = aggregateFunction match {
    case Some(function) => s"$function(//$pathExpr)"
    case None => s"//$pathExpr"
  }
}

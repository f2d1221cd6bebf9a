package com.dravivo.datastorage.oqltree

import com.dravivo.datastorage.query.QueryDef

/** An OQL SELECT over one entity, as a data source query handler receives it. */
case class SelectQuery(from: String, select: Seq[SelectItem], where: Option[ValueExpr] = None, orderBy: Seq[OrderItem] = Nil,
                       limit: Option[Long] = None, offset: Option[Long] = None) extends QueryDef

case class SelectItem(expr: ValueExpr, alias: String)

case class OrderItem(expr: ValueExpr, ascending: Boolean)

sealed trait ValueExpr

/** An attribute or association reached from the queried entity over associations, e.g. Seq("Shop.Order_Customer", "Name"). */
case class AttributeRef(path: Seq[String]) extends ValueExpr

case class Parameter(name: String, value: AnyRef) extends ValueExpr

case class Literal(value: Any) extends ValueExpr

/** A comparison (=, !=, <, <=, >, >=), `and`, `or` or arithmetic (+, -, *, /). */
case class BinaryExpr(operator: String, left: ValueExpr, right: ValueExpr) extends ValueExpr

/** A function or aggregate: not, contains, starts-with, ends-with, count. */
case class FunctionCall(name: String, arguments: Seq[ValueExpr]) extends ValueExpr

/*
 * Translates an OQL SELECT into an OData GET request. OqlToODataAst walks the where and order-by
 * expressions into $filter and $orderby text, using ODataLiteral for values. ODataGetQuery then
 * puts the entity set and its system query options into a URI relative to the service root. A
 * count select becomes a $count request, and any other select asks for the key and selected
 * properties. An operator or function with no OData counterpart throws
 * UnsupportedOperationException while the query is built.
 */
package com.dravivo.integration.data.odata

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Date

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree._
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.odata.querySchema.SchemaEntity
import com.dravivo.integration.data.odata.transformer.RemoteKeyFilter

/** Whether a query asks for the number of objects (in the result column `name`) rather than the objects. */
sealed trait CountQuery
case class DoCount(name: String) extends CountQuery
case object DoNotCount extends CountQuery

/** A read of an entity set with its system query options; `uri` is relative to the service root. */
case class ODataGetQuery(entitySet: String, filter: Option[String], select: Seq[String], expand: Seq[String], orderBy: Seq[String],
                         top: Option[Long], skip: Option[Long], count: Boolean) {
  /**
   * Options come in a fixed order: filter, select, expand, orderby, top, skip, count. No '?' is
   * added when there are none.
   */
  def uri: String = {
    // URLEncoder writes a space as '+', which is replaced by %20; e.g. Name eq 'A B' becomes
    // Name%20eq%20%27A%20B%27. Option names are not encoded.
    def encode(s: String) = URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20")
    val options = filter.map("$filter" -> _) ++ Option.when(select.nonEmpty)("$select" -> select.mkString(",")) ++
      Option.when(expand.nonEmpty)("$expand" -> expand.mkString(",")) ++ Option.when(orderBy.nonEmpty)("$orderby" -> orderBy.mkString(",")) ++
      top.map("$top" -> _.toString) ++ skip.map("$skip" -> _.toString) ++ Option.when(count)("$count" -> "true")
    entitySet + options.map { case (k, v) => s"$k=${encode(v)}" }.mkString(if (options.isEmpty) "" else "?", "&", "")
  }
}

object ODataLiteral {
  /**
   * Embedded single quotes are doubled, so O'Brien becomes 'O''Brien'.
   */
  def quote(s: String): String = "'" + s.replace("'", "''") + "'"

  /**
   * Options are unwrapped recursively. Dates become UTC ISO-8601 instants and enums their quoted
   * constant names. BigDecimal is written in plain notation, so no exponent appears. Any other
   * value is written unquoted via toString.
   */
  def apply(value: Any): String = value match {
    case null | None             => "null"
    case Some(v)                 => apply(v)
    case s: String               => quote(s)
    case d: Date                 => d.toInstant.toString
    case e: java.lang.Enum[_]    => quote(e.name)
    case b: java.math.BigDecimal => b.toPlainString
    case other                   => other.toString
  }
}

/** Turns an OQL SELECT whose names are already remote into an OData read of the entity's entity set. */
class OqlToODataAst(oDataEntities: Map[String, ODataEntity]) {
  private val operators = Map("=" -> "eq", "!=" -> "ne", "<>" -> "ne", "<" -> "lt", "<=" -> "le", ">" -> "gt", ">=" -> "ge",
    "and" -> "and", "or" -> "or", "+" -> "add", "-" -> "sub", "*" -> "mul", "/" -> "div")
  private val functions = Map("contains" -> "contains", "starts-with" -> "startswith", "ends-with" -> "endswith", "startswith" -> "startswith",
    "endswith" -> "endswith", "length" -> "length", "lower" -> "tolower", "upper" -> "toupper")

  /**
   * Every binary expression is parenthesised so the OQL grouping survives; e.g. a = 1 and b < 2
   * gives ((a eq 1) and (b lt 2)).
   */
  private def expression(e: ValueExpr): String = e match {
    case AttributeRef(path)                    => path.mkString("/")
    // A remote key filter is already OData text, so it is inserted unquoted, in parentheses.
    case Literal(RemoteKeyFilter(condition))   => s"($condition)"
    case Literal(value)                        => ODataLiteral(value)
    case Parameter(_, value)                   => ODataLiteral(value)
    case BinaryExpr(op, l, r)                  => s"(${expression(l)} ${operators.getOrElse(op.toLowerCase, throw unsupported(op))} ${expression(r)})"
    case FunctionCall("not", Seq(a))           => s"not ${expression(a)}"
    case FunctionCall(name, args)              =>
      functions.getOrElse(name.toLowerCase, throw unsupported(name)) + args.map(expression).mkString("(", ",", ")")
  }

  private def unsupported(what: String) = new UnsupportedOperationException(s"'$what' cannot be sent to an OData service")

  def apply(queryDef: QueryDef, schemaEntity: SchemaEntity, entityType: ModelEntityType): (CountQuery, ODataGetQuery) = queryDef match {
    case q: SelectQuery =>
      // entityType must name a key of oDataEntities; otherwise the map lookup throws
      // NoSuchElementException.
      val entity = oDataEntities(entityType.name())
      // Only the first count item matters; its alias names the result column.
      val count = q.select.collectFirst { case SelectItem(FunctionCall(f, _), alias) if f.equalsIgnoreCase("count") => DoCount(alias) }.getOrElse(DoNotCount)
      val expand = schemaEntity.associations.map(_.remoteName)
      // Id attributes are dropped because the remote key properties are prepended below. Local
      // names map to remote property names, falling back to the local name.
      val selected = schemaEntity.attributes.filterNot(_.isId).map(a => entity.attributes.getOrElse(a.name, a.name))
      val filter = q.where.map(expression)
      val orderBy = q.orderBy.map(o => expression(o.expr) + (if (o.ascending) " asc" else " desc"))
      count match {
        // $top=0 with $count=true returns only the total; select, expand, ordering and paging are
        // left out.
        case DoCount(_) => (count, ODataGetQuery(entity.entitySet, filter, Nil, Nil, Nil, Some(0L), None, count = true))
        case DoNotCount => (count, ODataGetQuery(entity.entitySet, filter, (entity.keyProperties ++ selected).distinct, expand, orderBy, q.limit, q.offset, count = false))
      }
    case other => throw new IllegalArgumentException(s"Cannot send '$other' to an OData service")
  }
}

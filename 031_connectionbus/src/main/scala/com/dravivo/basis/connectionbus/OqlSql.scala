/*
 * Hand-written recursive-descent translator from OQL text to SQL fragments. translate splits the
 * text into typed tokens with one regex, then select walks them through the shared fields tokens
 * and pos; because these are instance fields, calls on one instance must not overlap. The alias
 * counter is never reset, so table aliases o1, o2 ... keep counting across translations by the
 * same instance. Expressions are parsed as or, and, not, predicate, expression, term, unary and
 * primary, yielding SQL fragments (S) or constants (C). Constants become "?" parameters coerced
 * through XPathSql, typed by the other side of a comparison where that is known.
 */
package com.dravivo.basis.connectionbus

import java.util.Locale

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}

import scala.jdk.CollectionConverters._

/**
 * Translates OQL into parameterised SQL over the tables of `DatabaseNames`: SELECT [DISTINCT] columns or * FROM an entity
 * [AS alias], [LEFT|RIGHT|FULL [OUTER]|INNER] JOIN entity [AS alias] ON condition, WHERE, GROUP BY, HAVING, ORDER BY,
 * LIMIT and OFFSET; attributes as `Attr`, `alias.Attr`, `Module.Entity.Attr` or `Module.Entity/Attr`, paths over
 * associations with `/`, `$name` parameters (a collection becomes an IN list), subqueries, aggregates and arithmetic.
 * `restrict` gives the extra condition for each entity of the outer query (entity access rules).
 */
class OqlSql(core: ICore, xpath: XPathSql, parameters: Map[String, AnyRef]) {
  import DatabaseNames._
  import OqlSql._

  private def fail(message: String) = throw new ConnectionBusException(message)

  /**
   * name is the alias, or the text as written when there is no alias, and is what references
   * match. sql is the generated table alias.
   */
  private case class Scope(name: String, entity: IMetaObject, sql: String)
  private sealed trait E
  private case class S(frag: Frag, primitive: Option[IMetaPrimitive] = None, isId: Boolean = false, name: String = "") extends E
  private case class C(value: Any) extends E

  private var aliases = 0
  /**
   * Groups 1 to 5 are a quoted string with '' as an escaped quote, a $parameter, a number, a name
   * that may contain dots and slashes, and an operator. Only leading whitespace is part of a
   * match.
   */
  private val Tokens = """\s*(?:('(?:[^']|'')*')|\$([A-Za-z_]\w*)|(\d+(?:\.\d+)?)|([A-Za-z_][\w.]*(?:/[A-Za-z_][\w.]*)*)|(<>|!=|<=|>=|[=<>+\-*/:(),]))""".r
  private val Keywords = Set("where", "join", "left", "right", "full", "inner", "outer", "on", "order", "group", "having", "limit", "offset", "from", "union")
  private val Functions = Set("count", "sum", "avg", "max", "min", "coalesce", "lower", "upper", "length")
  private val Comparisons = Map("=" -> "=", "!=" -> "<>", "<>" -> "<>", "<" -> "<", "<=" -> "<=", ">" -> ">", ">=" -> ">=")
  /**
   * Mirrors an operator when its operands are swapped, so that "5 < x" can be written as "x > 5".
   */
  private val Flipped = Map("=" -> "=", "!=" -> "!=", "<>" -> "<>", "<" -> ">", "<=" -> ">=", ">" -> "<", ">=" -> "<=")

  private var tokens: IndexedSeq[(Char, String)] = _
  private var pos = 0

  def translate(text: String, restrict: (String, IMetaObject) => Frag): Translation = {
    val matches = Tokens.findAllMatchIn(text).toIndexedSeq
    val consumed = matches.map(_.matched.length).sum
    // Any character no token matches makes the matched lengths fall short of the text. A shortfall
    // is accepted only when what follows the matched length is blank, which covers trailing
    // whitespace.
    if (consumed != text.length && text.substring(consumed).trim.nonEmpty) fail(s"Unexpected text in OQL query at ${consumed + 1}: $text")
    tokens = matches.map { m =>
      (1 to 5).find(m.group(_) != null).map(g => (" spdno".charAt(g), m.group(g))).get
    }
    pos = 0
    // Only the outer query gets the restriction. Tokens left over afterwards, for example a UNION,
    // make translation fail.
    val result = select(Nil, Some(restrict))
    if (pos < tokens.size) fail(s"Unexpected '${tokens(pos)._2}' in OQL query: $text")
    result
  }

  private def peek(k: Int = 0) = tokens.lift(pos + k)
  /**
   * Only name and operator tokens can match a word, case-insensitively, so a quoted 'from' is
   * never taken as a keyword.
   */
  private def is(word: String, k: Int = 0) = peek(k).exists(t => (t._1 == 'n' || t._1 == 'o') && t._2.equalsIgnoreCase(word))
  private def accept(word: String): Boolean = is(word) && { pos += 1; true }
  private def expect(word: String): Unit = if (!accept(word)) fail(s"Expected '$word' but found '${peek().map(_._2).getOrElse("end of query")}'")
  private def next(): (Char, String) = { val t = peek().getOrElse(fail("Unexpected end of OQL query")); pos += 1; t }

  private def entity(name: String): IMetaObject = Option(core.getMetaObject(name)).getOrElse(fail(s"Unknown entity '$name' in OQL query"))

  private def scope(): Scope = {
    val name = next()._2
    accept("as")
    // A following name becomes the alias unless it is a keyword, so in "Shop.Order WHERE" the word
    // WHERE is left for the caller.
    val alias = peek().collect { case ('n', a) if !Keywords(a.toLowerCase(Locale.ROOT)) => pos += 1; a }
    aliases += 1
    // For a path like From/Association/Entity the entity is the last segment. For example
    // "Shop.Order o" gives Scope("o", <Shop.Order>, "o1") when it is the first scope created.
    Scope(alias.getOrElse(name), entity(name.split('/').last), "o" + aliases)
  }

  /** The columns of a SELECT, its SQL and, for SELECT *, the entity whose ids it selects. */
  private def select(outer: List[Scope], restrict: Option[(String, IMetaObject) => Frag]): Translation = {
    expect("select")
    val distinct = accept("distinct")
    val listStart = pos
    var depth = 0
    // Skips the column list up to the FROM at parenthesis depth 0, so that all FROM and JOIN
    // scopes are known before the columns, which may refer to them, are parsed. Parsing then
    // rewinds to listStart and later jumps back to end.
    while (pos < tokens.size && !(depth == 0 && is("from"))) {
      if (is("(")) depth += 1 else if (is(")")) depth -= 1
      pos += 1
    }
    expect("from")
    val first = scope()
    var scopes = List(first)
    var from = Frag(s"${quote(table(first.entity))} ${first.sql}")
    // The restriction for the first entity is kept in the WHERE list. The user's WHERE is added in
    // front of it and the list is reversed on output, so the restriction comes first and each part
    // is parenthesised and joined with AND.
    var where = restrict.map(_(first.sql, first.entity)).toList
    while (Seq("join", "left", "right", "full", "inner").exists(is(_))) {
      val kind = Seq("left", "right", "full", "inner").find(accept).map(_.toUpperCase(Locale.ROOT) + " ").getOrElse("")
      accept("outer")
      expect("join")
      // Produces "LEFT OUTER JOIN ", "RIGHT OUTER JOIN ", "FULL OUTER JOIN ", "INNER JOIN " or
      // plain "JOIN ".
      val join = s" ${kind}${if (kind.nonEmpty && kind != "INNER ") "OUTER " else ""}JOIN "
      val steps = peek().map(_._2.split('/')).filter(_.length == 3)
      val joined = scope()
      // A path join (From/Association/Entity) goes over the association table from the scope it starts at.
      val link = steps.map { case Array(start, name, _) =>
        val source = scopes.find(s => s.name.equalsIgnoreCase(start) || s.entity.getName.equalsIgnoreCase(start)).getOrElse(fail(s"Unknown '$start' in OQL query"))
        val association = Option(core.getMetaAssociation(name)).getOrElse(fail(s"Unknown association '$name' in OQL query"))
        // The association table's alias is "a" followed by the joined alias, for example ao2.
        // forward decides which of its columns points at the source and which at the joined
        // entity.
        val (f, t, a) = if (forward(source.entity, association)) (Parent, Child, "a" + joined.sql) else (Child, Parent, "a" + joined.sql)
        Frag(s"${quote(table(association))} $a ON ${col(a, f)} = ${col(source.sql, Id)}$join${quote(table(joined.entity))} ${joined.sql} ON ${col(joined.sql, Id)} = ${col(a, t)}")
      }
      scopes = joined :: scopes
      // The ON condition can see the scopes joined so far, including this one, and the outer
      // scopes. The entity restriction is ANDed onto the ON clause rather than the WHERE clause,
      // so it also applies inside outer joins.
      val on = link.getOrElse { expect("on"); Frag(s"${quote(table(joined.entity))} ${joined.sql} ON ") + condition(scopes.reverse ++ outer) } +
        restrict.map(r => Frag(" AND ") + r(joined.sql, joined.entity)).getOrElse(Frag(""))
      from = from + join + on
    }
    val visible = scopes.reverse ++ outer
    if (accept("where")) where = condition(visible) :: where
    val rest = {
      var tail = Frag("")
      if (accept("group")) { expect("by"); tail = tail + " GROUP BY " + Frag.join(list(visible).map(frag(_)), ", ") }
      if (accept("having")) tail = tail + " HAVING " + condition(visible)
      tail
    }
    val end = pos
    pos = listStart
    val star = accept("*")
    val columns = if (star) Nil else {
      val items = Iterator.continually {
        val e = expression(visible)
        // A bare name after an expression counts as an alias unless it is FROM, so "Price p" names
        // the column p.
        val alias = if (accept("as") || peek().exists(t => t._1 == 'n' && !is("from"))) Some(next()._2) else None
        (e, alias)
      }
      val first = items.next()
      (first +: Iterator.continually(()).takeWhile(_ => accept(",")).map(_ => items.next()).toSeq).map { case (e, alias) =>
        // A constant column is turned into a "?" parameter, untyped because it has no other side
        // to compare with.
        val s = e match { case s: S => s; case c: C => S(frag(c)) }
        Column(alias.getOrElse(s.name), s.frag, s.primitive, s.isId)
      }
    }
    expect("from")
    pos = end
    var order = Frag("")
    if (accept("order")) {
      expect("by")
      var keys = Seq.empty[Frag]
      var more = true
      while (more) {
        val es = list(visible, columns)
        // list itself takes commas, so DESC or ASC applies to the last item it parsed. For "a
        // DESC, b", list stops before DESC, DESC goes on a, and the loop then continues with b.
        keys = (keys ++ es.init.map(frag(_))) :+ (frag(es.last) + (if (accept("desc")) " DESC" else { accept("asc"); "" }))
        more = accept(",")
      }
      order = Frag(" ORDER BY ") + Frag.join(keys, ", ")
    }
    // LIMIT must come before OFFSET. A value that is not a whole number throws from toLong.
    val limit = Seq("limit", "offset").map(word => if (accept(word)) s" ${word.toUpperCase(Locale.ROOT)} ${next()._2.toLong}" else "").mkString
    // SELECT * selects only the first entity's id column, and DISTINCT is then dropped. Other
    // columns are aliased c1, c2 ... in order.
    val selected = if (star) Frag(col(first.sql, Id)) else Frag.join(columns.zipWithIndex.map { case (c, i) => c.frag + s" AS c${i + 1}" }, ", ")
    val sql = Frag(if (distinct && !star) "SELECT DISTINCT " else "SELECT ") + selected + " FROM " + from +
      (if (where.isEmpty) Frag("") else Frag(" WHERE ") + Frag.join(where.reverse.map(w => Frag("(") + w + ")"), " AND ")) + rest + order + limit
    Translation(sql, columns, if (star) Some(first.entity) else None,
      Some(columns.indexWhere(c => c.isId && c.frag.sql == col(first.sql, Id))).filter(_ >= 0), first.entity.getName)
  }

  private def list(scopes: List[Scope], columns: Seq[Column] = Nil): Seq[E] = {
    def item(): E = peek() match {
      // In ORDER BY, a name matching a column alias refers to that output column as c<n>, unless
      // it is followed by "(" and is therefore a function call.
      case Some(('n', name)) if columns.exists(_.name.equalsIgnoreCase(name)) && !is("(", 1) =>
        pos += 1; S(Frag(s"c${columns.indexWhere(_.name.equalsIgnoreCase(name)) + 1}"))
      case _ => expression(scopes)
    }
    item() +: Iterator.continually(()).takeWhile(_ => accept(",")).map(_ => item()).toSeq
  }

  private def frag(e: E, against: Option[S] = None): Frag = e match {
    case S(f, _, _, _) => f
    // A constant becomes a "?" parameter. When compared with a typed fragment, it is coerced to
    // that fragment's primitive, and numbers are kept as numbers only when that side has no
    // primitive and is not an id.
    case C(value) => Frag("?", Seq(against.fold(xpath.coerce(value, None, keepNumbers = true))(a =>
      xpath.coerce(value, a.primitive, keepNumbers = a.primitive.isEmpty && !a.isId))))
  }

  private def condition(scopes: List[Scope]): Frag = frag(or(scopes))

  /**
   * OR binds loosest, then AND, then NOT, and every combined part is parenthesised.
   */
  private def or(scopes: List[Scope]): E = {
    var left = and(scopes)
    while (accept("or")) left = S(Frag("(") + frag(left) + " OR " + frag(and(scopes)) + ")")
    left
  }

  private def and(scopes: List[Scope]): E = {
    var left = not(scopes)
    while (accept("and")) left = S(Frag("(") + frag(left) + " AND " + frag(not(scopes)) + ")")
    left
  }

  private def not(scopes: List[Scope]): E =
    if (accept("not")) S(Frag("NOT (") + frag(not(scopes)) + ")") else predicate(scopes)

  private def predicate(scopes: List[Scope]): E = {
    val left = expression(scopes)
    if (accept("is")) {
      val negated = accept("not")
      expect("null")
      S(frag(left) + s" IS ${if (negated) "NOT " else ""}NULL")
    } else {
      // Looks two tokens ahead so that a NOT before IN or LIKE is consumed here, while any other
      // NOT is left alone.
      val negated = is("not") && (is("in", 1) || is("like", 1)) && { pos += 1; true }
      if (accept("like")) S(frag(left) + s" ${if (negated) "NOT " else ""}LIKE " + frag(expression(scopes), typed(left)))
      else if (accept("in")) {
        val op = if (negated) "!=" else "="
        // An IN subquery can see the current scopes but gets no entity restriction.
        if (is("(") && is("select", 1)) { pos += 1; val sub = select(scopes, None); expect(")"); S(frag(left) + s" ${if (negated) "NOT " else ""}IN (" + sub.sql + ")") }
        else if (accept("(")) { val values = list(scopes); expect(")"); compare(op, left, C(values.map { case C(v) => v; case s => s }.asJava)) }
        else compare(op, left, expression(scopes))
      } else peek().filter(t => t._1 == 'o' && Comparisons.contains(t._2)) match {
        case Some((_, op)) => pos += 1; compare(op, left, expression(scopes))
        case None => left
      }
    }
  }

  private def typed(e: E): Option[S] = e match { case s: S => Some(s); case _ => None }

  private def compare(op: String, left: E, right: E): E = (left, right) match {
    // A constant on the left is swapped to the right with its operator mirrored.
    case (c: C, s: S) => compare(Flipped(op), s, c)
    case (s: S, C(values: java.util.Collection[_])) =>
      // An empty list gives FALSE for IN and TRUE for NOT IN, since "IN ()" is not valid SQL.
      if (values.isEmpty) S(Frag(if (op == "=") "FALSE" else "TRUE"))
      else S(s.frag + s" ${if (op == "=") "" else "NOT "}IN (" + Frag.join(values.asScala.toSeq.map {
        case e: S => e.frag
        case v => frag(C(v), Some(s))
      }, ", ") + ")")
    // Comparing with a null literal becomes IS NULL for "=" and IS NOT NULL for any other
    // operator.
    case (s: S, C(null)) => S(s.frag + s" IS ${if (op == "=") "" else "NOT "}NULL")
    case _ => S(frag(left, typed(right)) + s" ${Comparisons.getOrElse(op, fail(s"Unsupported operator '$op'"))} " + frag(right, typed(left)))
  }

  private def expression(scopes: List[Scope]): E = {
    var left = term(scopes)
    while (is("+") || is("-")) {
      val op = next()._2
      // The result keeps the left operand's primitive, so that a constant added to or subtracted
      // from an attribute is still coerced to that attribute's type.
      left = S(Frag("(") + frag(left) + s" $op " + frag(term(scopes)) + ")", typed(left).flatMap(_.primitive))
    }
    left
  }

  private def term(scopes: List[Scope]): E = {
    var left = unary(scopes)
    while (is("*") || is("/") || is(":")) {
      // ":" is treated as division. The product or quotient has no primitive.
      val op = if (next()._2 == "*") "*" else "/"
      left = S(Frag("(") + frag(left) + s" $op " + frag(unary(scopes)) + ")")
    }
    left
  }

  private def unary(scopes: List[Scope]): E = if (accept("-")) S(Frag("-(") + frag(primary(scopes)) + ")") else primary(scopes)

  private def primary(scopes: List[Scope]): E = next() match {
    case ('o', "(") if is("select") =>
      val sub = select(scopes, None)
      expect(")")
      val first = sub.columns.headOption
      // A scalar subquery takes its first column's type, id flag and name.
      S(Frag("(") + sub.sql + ")", first.flatMap(_.primitive), first.exists(_.isId), first.map(_.name).getOrElse(""))
    case ('o', "(") => val e = or(scopes); expect(")"); e
    case ('s', text) => C(text.substring(1, text.length - 1).replace("''", "'"))
    // A number with a point becomes a BigDecimal and any other a Long, and a value out of Long
    // range throws from toLong.
    case ('d', number) => C(if (number.contains('.')) new java.math.BigDecimal(number) else Long.box(number.toLong))
    // Looks the name up exactly first, then ignoring case, and fails if neither finds a value.
    case ('p', name) => C(parameters.getOrElse(name, parameters.find(_._1.equalsIgnoreCase(name)).map(_._2)
      .getOrElse(fail(s"No value for OQL parameter $$$name"))))
    case ('n', word) if word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false") => C(java.lang.Boolean.valueOf(word))
    case ('n', word) if word.equalsIgnoreCase("null") => C(null)
    case ('n', name) if is("(") =>
      val function = name.toLowerCase(Locale.ROOT)
      if (!Functions(function)) fail(s"Unsupported OQL function '$name'")
      pos += 1
      val distinct = accept("distinct")
      val args = if (accept("*")) Seq(S(Frag("*"))) else if (is(")")) Nil else list(scopes)
      expect(")")
      val first = args.headOption.flatMap(typed)
      // Only MAX and MIN keep their first argument's type and id flag. The column name defaults to
      // the function name.
      S(Frag(s"${function.toUpperCase(Locale.ROOT)}(${if (distinct) "DISTINCT " else ""}") + Frag.join(args.map(frag(_)), ", ") + ")",
        if (function == "max" || function == "min") first.flatMap(_.primitive) else None,
        (function == "max" || function == "min") && first.exists(_.isId), function)
    case ('n', reference) => member(scopes, reference)
    case (_, other) => fail(s"Unexpected '$other' in OQL query")
  }

  /** An attribute, an object id or a path over associations, from the scope it names (else the one that has it). */
  private def member(scopes: List[Scope], reference: String): S = {
    val steps = reference.split('/').toList match {
      // When the last step of a slash path has two dots it is split into entity and attribute, so
      // "Assoc/Mod.Ent.Name" becomes Assoc, Mod.Ent, Name.
      case init :+ last if init.nonEmpty && last.count(_ == '.') == 2 => init ++ List(last.substring(0, last.lastIndexOf('.')), last.substring(last.lastIndexOf('.') + 1))
      case all => all
    }
    // First tries a scope whose name is the whole path except its last step, as with a path join
    // written without an alias.
    val joined = scopes.find(_.name.equalsIgnoreCase(steps.init.mkString("/"))).map(_ -> List(steps.last))
    def named(s: Scope, name: String) = s.name.equalsIgnoreCase(name) || s.entity.getName.equalsIgnoreCase(name)
    val (scope, path) = joined.orElse(scopes.find(named(_, steps.head)).map(_ -> steps.tail))
      .orElse(scopes.collectFirst { case s if Seq(s.name, s.entity.getName).exists(n => steps.head.toLowerCase(Locale.ROOT).startsWith(n.toLowerCase(Locale.ROOT) + ".")) =>
        s -> (steps.head.substring(steps.head.lastIndexOf('.') + 1) :: steps.tail) })
      .orElse(scopes.find(s => s.entity.getMetaPrimitive(steps.head) != null ||
        Option(core.getMetaAssociation(steps.head)).exists(a => isSub(s.entity, a.getParent) || isSub(s.entity, a.getChild))).map(_ -> steps))
      .orElse(scopes.headOption.filter(_ => steps.head.equalsIgnoreCase(Id) || core.getMetaAssociation(steps.head) != null).map(_ -> steps))
      .getOrElse(fail(s"Unknown '$reference' in OQL query"))
    val name = path.lastOption.map(p => p.substring(p.lastIndexOf('.') + 1)).getOrElse(scope.name)
    path match {
      // A reference to the scope alone means that scope's id.
      case Nil => S(Frag(col(scope.sql, Id)), None, isId = true, name)
      case List(attribute) if scope.entity.getMetaPrimitive(attribute) != null =>
        val primitive = scope.entity.getMetaPrimitive(attribute)
        S(Frag(xpath.attribute(scope.sql, scope.entity, primitive)), Some(primitive), isId = false, name)
      case List(id) if id.equalsIgnoreCase(Id) => S(Frag(col(scope.sql, Id)), None, isId = true, name)
      case _ =>
        // For a longer path, the type is read from the attribute on the entity named in the step
        // before it. If none is found, the path is treated as yielding an id.
        val end = if (path.size >= 3) Option(core.getMetaObject(path(path.size - 2))).flatMap(e => Option(e.getMetaPrimitive(path.last))) else None
        S(Frag(xpath.scalar(scope.sql, scope.entity, path.mkString("/"))), end, end.isEmpty, name)
    }
  }
}

object OqlSql {
  case class Column(name: String, frag: Frag, primitive: Option[IMetaPrimitive], isId: Boolean)
  /** The SQL; its columns (c1, c2 ...); for SELECT *, the entity whose ids it selects; the column of the first entity's id. */
  case class Translation(sql: Frag, columns: Seq[Column], star: Option[IMetaObject], idColumn: Option[Int], entityName: String)
}

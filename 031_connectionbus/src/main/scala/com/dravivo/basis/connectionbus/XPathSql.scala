/*
 * Turns the syntax tree of XPath queries and constraints into SQL text, paired with its `?` values
 * in order, so callers can bind them to a prepared statement. Frag keeps the text and its values
 * together and preserves their order when pieces are joined. DatabaseNames maps entities,
 * attributes and associations to quoted tables and columns: each association is a table of
 * parentid/childid pairs, and each generalization has its own table sharing the id. Translation
 * starts at root or constraints and descends through condition and compare into walk, which turns
 * each association step into a correlated EXISTS subquery; operand and coerce turn constants into
 * JDBC values. One counter, never reset, hands out aliases t1, t2 and so on for every subquery an
 * instance builds, leaving t0 free for the result entity.
 */
package com.dravivo.basis.connectionbus

import java.sql.Timestamp
import java.util.{Calendar, Date, Locale}

import com.dravivo.core.internal.ICore
import com.dravivo.languages.expressions._
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.languages.mxpath.ast.{MxPathQuery, PathExpr}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.{PrimitiveType, ValueType}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaEnumValue, IMetaObject, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

/** A piece of SQL with the values of its `?` parameters, in order. */
case class Frag(sql: String, params: Seq[Any] = Nil) {
  /**
   * Text and values are appended in the same order, so each `?` still lines up with its value;
   * e.g. Frag("a = ?", Seq(1)) + Frag(" AND b = ?", Seq(2)) carries Seq(1, 2).
   */
  def +(other: Frag): Frag = Frag(sql + other.sql, params ++ other.params)
  /**
   * Adds text only, so the text must hold no `?`, since no value is added for it.
   */
  def +(other: String): Frag = Frag(sql + other, params)
}

object Frag {
  /**
   * Values are concatenated in fragment order, matching their `?` in the joined text; an empty
   * sequence gives empty text and no values.
   */
  def join(frags: Seq[Frag], separator: String): Frag = Frag(frags.map(_.sql).mkString(separator), frags.flatMap(_.params))
}

/** How entities, attributes and associations map to tables and columns. */
object DatabaseNames {
  val Id = "id"
  val Parent = "parentid"
  val Child = "childid"
  def quote(name: String): String = "\"" + name + "\""
  /**
   * E.g. Shop.Order gives shop$order, which quote wraps as "shop$order".
   */
  def table(metaObject: IMetaObject): String = metaObject.getName.toLowerCase(Locale.ROOT).replace('.', '$')
  def table(association: IMetaAssociation): String = association.getName.toLowerCase(Locale.ROOT).replace('.', '$')
  def column(primitive: IMetaPrimitive): String = primitive.getName.toLowerCase(Locale.ROOT)
  /**
   * An entity counts as stored only if it is persistable and not remote.
   */
  def persistable(metaObject: IMetaObject): Boolean = Boolean.unbox(metaObject.isPersistable) && !metaObject.isRemote
  /**
   * An association is stored only when the entities on both of its sides are.
   */
  def persistable(association: IMetaAssociation): Boolean = persistable(association.getParent) && persistable(association.getChild)
  def stored(primitive: IMetaPrimitive): Boolean = !primitive.isVirtual && primitive.getValueType == ValueType.StoredValue
  def storedColumns(metaObject: IMetaObject): Seq[IMetaPrimitive] = metaObject.getDeclaredMetaPrimitives.asScala.filter(stored).toSeq
  /** The entity and its generalizations, the entity first. */
  def chain(metaObject: IMetaObject): Seq[IMetaObject] = Iterator.iterate(metaObject)(_.getSuperObject).takeWhile(_ != null).toSeq
  /**
   * Searches from the entity up its generalizations for the first that declares the attribute; if
   * none does, the entity itself is returned.
   */
  def declaring(metaObject: IMetaObject, primitive: IMetaPrimitive): IMetaObject =
    chain(metaObject).find(_.getDeclaredMetaPrimitive(primitive.getName) != null).getOrElse(metaObject)
  /**
   * Names are compared first, so an entity counts as a subtype of itself.
   */
  def isSub(metaObject: IMetaObject, other: IMetaObject): Boolean = metaObject.getName == other.getName || metaObject.isSubClassOf(other.getName)
  /** Whether the entity holds the parent side of the association (else the child side). */
  def forward(metaObject: IMetaObject, association: IMetaAssociation): Boolean = isSub(metaObject, association.getParent)
  /**
   * E.g. col("t1", "parentid") gives t1."parentid".
   */
  def col(alias: String, column: String): String = s"$alias.${quote(column)}"
}

/**
 * Translates XPath queries and constraints (the AST of `MxPathASTBuilder`) into parameterised SQL. Paths over
 * associations become EXISTS subqueries; the result entity of a query has the alias t0.
 */
class XPathSql(core: ICore, context: IContext, parameters: Map[String, AnyRef], token: String => AnyRef) {
  import DatabaseNames._

  /**
   * Only ever incremented, so the first alias is t1 and t0 is never handed out.
   */
  private var aliases = 0
  private def alias(): String = { aliases += 1; "t" + aliases }
  /**
   * Only != changes form, becoming <>.
   */
  private val Comparisons = Map("=" -> "=", "!=" -> "<>", "<" -> "<", "<=" -> "<=", ">" -> ">", ">=" -> ">=")
  /**
   * Mirrors an operator for a constant on the left, so 5 < Number is handled as Number > 5.
   */
  private val Flipped = Map("=" -> "=", "!=" -> "!=", "<" -> ">", "<=" -> ">=", ">" -> "<", ">=" -> "<=")
  /**
   * Both div and : mean division.
   */
  private val Arithmetic = Map("+" -> "+", "-" -> "-", "*" -> "*", "div" -> "/", ":" -> "/")

  private def fail(message: String) = throw new ConnectionBusException(message)

  /**
   * An unknown name fails with ConnectionBusException instead of yielding null.
   */
  def metaObject(name: String): IMetaObject = Option(core.getMetaObject(name)).getOrElse(fail(s"Unknown entity '$name'"))

  /** The query's result entity (alias t0), its condition and, for aggregates, the attribute aggregated. */
  case class Root(entity: IMetaObject, where: Frag, attribute: Option[IMetaPrimitive])

  /**
   * Splits the path into entities joined by associations, newest first: //A/Assoc/B gives
   * (Some(Assoc), B) then (None, A), so B is the result under t0. B's constraints apply directly;
   * the path back to A, with A's constraints, becomes one EXISTS condition.
   */
  def root(query: MxPathQuery): Root = {
    // steps: the first entity, then (association, entity) pairs; a last attribute is aggregated
    var steps = List[(Option[PathExpr], PathExpr)]((None, query.pathExpr))
    var attribute: Option[IMetaPrimitive] = None
    var next = query.pathExpr.subPath
    while (next.isDefined) {
      val step = next.get
      // The current entity is needed to test whether a last step without a sub path is one of its
      // attributes.
      val entity = metaObject(steps.head._2.identifier)
      step.subPath match {
        // An association step must be followed by the entity it leads to, which becomes the new
        // head.
        case Some(target) if core.getMetaAssociation(step.identifier) != null =>
          steps = (Some(step), target) :: steps
          next = target.subPath
        case None if entity.getMetaPrimitive(step.identifier) != null =>
          attribute = Some(entity.getMetaPrimitive(step.identifier))
          next = None
        // An attribute that is not the last step, or any other name, is rejected.
        case _ => fail(s"Unsupported path step '${step.identifier}' in ${query}")
      }
    }
    val last = steps.head._2
    val entity = metaObject(last.identifier)
    // The path back from the result entity to the first one, with the constraints of each step
    def back(rest: List[(Option[PathExpr], PathExpr)]): Option[PathExpr] = rest match {
      // For (Some(Assoc), B) :: (_, A) :: tail this builds Assoc/A[A's constraints]/..., so
      // walking from B reaches A and any earlier entities.
      case (Some(association), _) :: (previous @ (_, entityStep)) :: tail =>
        Some(PathExpr(association.identifier, Nil,
          Some(PathExpr(entityStep.identifier, entityStep.expressions, back(previous :: tail))(SourceRef(0, 0))))(SourceRef(0, 0)))
      case _ => None
    }
    // back yields at most one path, so at most one EXISTS is added; a single-entity query keeps
    // only its own constraints. The TRUE leaf only asks that the path exists, since walk applies
    // the constraints along it.
    val where = back(steps).foldLeft(constraints("t0", entity, last.expressions)) { (w, path) =>
      w + " AND " + walk("t0", entity, path, (_, _) => Frag("TRUE"))
    }
    Root(entity, where, attribute)
  }

  /** The value of an attribute of the object under the alias; attributes of generalizations through a subquery. */
  def attribute(alias: String, entity: IMetaObject, primitive: IMetaPrimitive): String = {
    val owner = declaring(entity, primitive)
    if (owner.getName == entity.getName) col(alias, column(primitive))
    else {
      // The generalization's table is read under a fresh alias whose id equals the object's id.
      val a = this.alias()
      s"(SELECT ${col(a, column(primitive))} FROM ${quote(table(owner))} $a WHERE ${col(a, Id)} = ${col(alias, Id)})"
    }
  }

  /** A value reached over a path such as "Module.Assoc/Module.Entity/Attr", as a scalar subquery (for sorting). */
  def scalar(alias: String, entity: IMetaObject, path: PathExpr): String = {
    val name = path.identifier
    if (name.equalsIgnoreCase(Id)) col(alias, Id)
    else Option(entity.getMetaPrimitive(name)).map(attribute(alias, entity, _)).getOrElse {
      // A name that is neither an attribute nor an association fails.
      val association = Option(core.getMetaAssociation(name)).getOrElse(fail(s"Unknown member '$name' of '${entity.getName}'"))
      val (from, to) = if (forward(entity, association)) (Parent, Child) else (Child, Parent)
      val a = this.alias()
      path.subPath match {
        // LIMIT 1 keeps the subquery scalar when there are several partners; no order decides
        // which one is taken.
        case None => s"(SELECT ${col(a, to)} FROM ${quote(table(association))} $a WHERE ${col(a, from)} = ${col(alias, Id)} LIMIT 1)"
        case Some(step) =>
          val target = metaObject(step.identifier)
          val t = this.alias()
          // A further step becomes a nested scalar subquery on the target; without one, the
          // target's id is the value.
          val value = step.subPath.map(scalar(t, target, _)).getOrElse(col(t, Id))
          s"(SELECT $value FROM ${quote(table(association))} $a JOIN ${quote(table(target))} $t ON ${col(t, Id)} = ${col(a, to)} " +
            s"WHERE ${col(a, from)} = ${col(alias, Id)} LIMIT 1)"
      }
    }
  }

  def scalar(alias: String, entity: IMetaObject, path: String): String =
    // Builds from the right, so "Assoc/Entity/Attr" nests Entity and then Attr as sub paths, none
    // with constraints; split always yields a step, so get does not fail.
    scalar(alias, entity, path.split('/').toList.foldRight(Option.empty[PathExpr])((step, sub) => Some(PathExpr(step, Nil, sub)(SourceRef(0, 0)))).get)

  def constraints(alias: String, entity: IMetaObject, expressions: Seq[Expr]): Frag =
    // Each constraint is bracketed and joined by AND; none gives TRUE, so the result can always be
    // joined with more conditions.
    if (expressions.isEmpty) Frag("TRUE") else Frag.join(expressions.map(e => Frag("(") + condition(alias, entity, e) + ")"), " AND ")

  /** Constraint text such as "[Name = 'x'][Active = true()]" on the entity under the alias. */
  def constraints(alias: String, entity: IMetaObject, constraint: String): Frag =
    if (constraint == null || constraint.trim.isEmpty) Frag("TRUE")
    else constraints(alias, entity, MxPathASTBuilder.buildMxPathConstraintAST(constraint).expressions)

  def condition(alias: String, entity: IMetaObject, expr: Expr): Frag = expr match {
    // Brackets make precedence follow the tree, not SQL's AND-before-OR.
    case BinaryExpr(op @ ("and" | "or"), l, r) =>
      Frag("(") + condition(alias, entity, l) + s" ${op.toUpperCase(Locale.ROOT)} " + condition(alias, entity, r) + ")"
    case BinaryExpr(op, l, r) if Comparisons.contains(op) => compare(alias, entity, op, l, r)
    // A bare path is a test: a Boolean attribute must be true, while an association only has to be
    // reachable, as an EXISTS.
    case path: PathExpr => walk(alias, entity, path, {
      case (c, Some(p)) if p.getType == PrimitiveType.Boolean => Frag(s"$c = TRUE")
      case _ => Frag("TRUE")
    })
    case FunctionCallExpr("not", Seq(inner)) => Frag("NOT (") + condition(alias, entity, inner) + ")"
    case FunctionCallExpr("true", _) => Frag("TRUE")
    case FunctionCallExpr("false", _) => Frag("FALSE")
    case FunctionCallExpr(f @ ("contains" | "starts-with" | "ends-with"), Seq(path: PathExpr, value)) =>
      // The argument must be a constant; it is lowercased to match LOWER of the column, and
      // backslash is escaped before % and _ so the added escapes are not doubled.
      val text = String.valueOf(operand(value).fold(identity, _ => fail(s"Unsupported argument of $f"))).toLowerCase(Locale.ROOT)
        .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
      // E.g. contains with 'a_b' gives the pattern %a\_b%.
      val pattern = f match { case "contains" => s"%$text%"; case "starts-with" => s"$text%"; case _ => s"%$text" }
      walk(alias, entity, path, (c, _) => Frag(s"LOWER($c) LIKE ? ESCAPE '\\'", Seq(pattern)))
    case LiteralExpr(value) if value.get().isInstanceOf[java.lang.Boolean] => Frag(if (Boolean.unbox(value.get())) "TRUE" else "FALSE")
    case other => fail(s"Unsupported XPath constraint: $other")
  }

  /**
   * Two paths compare two scalar subqueries; a path with a constant goes to comparePath with the
   * path first; two non-path operands compare SQL values.
   */
  private def compare(alias: String, entity: IMetaObject, op: String, l: Expr, r: Expr): Frag = (l, r) match {
    case (p1: PathExpr, p2: PathExpr) =>
      Frag(s"${scalar(alias, entity, p1)} ${Comparisons(op)} ${scalar(alias, entity, p2)}")
    case (path: PathExpr, value) => comparePath(alias, entity, op, path, value)
    case (value, path: PathExpr) => comparePath(alias, entity, Flipped(op), path, value)
    case _ => Frag("(") + sqlValue(l) + s" ${Comparisons(op)} " + sqlValue(r) + ")"
  }

  /**
   * True for a name that is neither an attribute nor the id, i.e. taken as an association.
   */
  private def isReference(entity: IMetaObject, path: PathExpr): Boolean =
    entity.getMetaPrimitive(path.identifier) == null && !path.identifier.equalsIgnoreCase(Id)

  private def comparePath(alias: String, entity: IMetaObject, op: String, path: PathExpr, value: Expr): Frag = {
    val raw = operand(value)
    val overAssociation = isReference(entity, path)
    raw match {
      // Comparing an association with empty only tests for partners: = empty gives NOT EXISTS, any
      // other operator EXISTS.
      case Left(null) if overAssociation && endsInReference(entity, path) =>
        val exists = walk(alias, entity, path, (_, _) => Frag("TRUE"))
        if (op == "=") Frag("NOT ") + exists else exists
      // Over an association, != means no reached value is equal; e.g. Assoc/Entity/Name != 'x'
      // excludes an object with any partner named x.
      case _ if overAssociation && op == "!=" => Frag("NOT ") + comparePath(alias, entity, "=", path, value)
      case _ => walk(alias, entity, path, (c, primitive) => leaf(c, primitive, op, raw))
    }
  }

  /**
   * True only if the path stays on associations to its end, e.g. Assoc or Assoc/Entity but not
   * Assoc/Entity/Name.
   */
  private def endsInReference(entity: IMetaObject, path: PathExpr): Boolean =
    if (!isReference(entity, path)) false
    else path.subPath.forall(step => step.subPath.forall(endsInReference(metaObject(step.identifier), _)))

  private def leaf(c: String, primitive: Option[IMetaPrimitive], op: String, raw: Either[Any, Frag]): Frag = raw match {
    // Only != gives IS NOT NULL; every other operator gives IS NULL.
    case Left(null) => Frag(s"$c IS ${if (op == "!=") "NOT " else ""}NULL")
    case Left(values: java.util.Collection[_]) =>
      // An empty list matches nothing under = and everything under !=; otherwise one `?` per
      // element, and every operator but != becomes IN.
      if (values.isEmpty) Frag(if (op == "!=") "TRUE" else "FALSE")
      else Frag(s"$c ${if (op == "!=") "NOT " else ""}IN (${values.asScala.map(_ => "?").mkString(", ")})", values.asScala.map(coerce(_, primitive)).toSeq)
    case Left(value) => Frag(s"$c ${Comparisons(op)} ?", Seq(coerce(value, primitive)))
    // The SQL operand's values follow those of the column.
    case Right(sql) => Frag(s"$c ${Comparisons(op)} ") + sql
  }

  /**
   * The condition that the path from the object under the alias reaches a value satisfying `leaf`, which gets
   * the column and its attribute (None for an id).
   */
  def walk(alias: String, entity: IMetaObject, path: PathExpr, leaf: (String, Option[IMetaPrimitive]) => Frag): Frag = {
    val name = path.identifier
    // The leaf gets None for an id, so coerce converts the value to a long.
    if (name.equalsIgnoreCase(Id)) leaf(col(alias, Id), None)
    else Option(entity.getMetaPrimitive(name)) match {
      case Some(primitive) => leaf(attribute(alias, entity, primitive), Some(primitive))
      case None =>
        val association = Option(core.getMetaAssociation(name)).getOrElse(fail(s"Unknown member '$name' of '${entity.getName}'"))
        val target = path.subPath.map(step => metaObject(step.identifier))
        // The entity reads from the parent side only if it fits the parent and the named target,
        // if any, fits the child either way; otherwise from the child side.
        val isForward = forward(entity, association) &&
          target.forall(t => isSub(t, association.getChild) || isSub(association.getChild, t))
        val (from, to) = if (isForward) (Parent, Child) else (Child, Parent)
        val a = this.alias()
        val head = s"EXISTS (SELECT 1 FROM ${quote(table(association))} $a"
        val link = s"${col(a, from)} = ${col(alias, Id)}"
        (path.subPath, target) match {
          // E.g. Shop.Order_Customer/Shop.Customer/Name = 'x' from t0, Order as parent, gives
          // EXISTS (SELECT 1 FROM "shop$order_customer" t1 JOIN "shop$customer" t2 ON t2."id" =
          // t1."childid" WHERE t1."parentid" = t0."id" AND TRUE AND t2."name" = ?).
          case (Some(step), Some(targetEntity)) =>
            val t = this.alias()
            val rest = step.subPath.map(walk(t, targetEntity, _, leaf)).getOrElse(leaf(col(t, Id), None))
            Frag(s"$head JOIN ${quote(table(targetEntity))} $t ON ${col(t, Id)} = ${col(a, to)} WHERE $link AND ") +
              constraints(t, targetEntity, step.expressions) + " AND " + rest + ")"
          // Without a target step the leaf applies to the partner's id in the association table.
          case _ => Frag(s"$head WHERE $link AND ") + leaf(col(a, to), None) + ")"
        }
    }
  }

  private def sqlValue(expr: Expr): Frag = operand(expr) match {
    // Numbers stay as given, since there is no attribute to convert them to.
    case Left(value) => Frag("?", Seq(coerce(value, None, keepNumbers = true)))
    case Right(sql) => sql
  }

  /** A constant (Left) or an SQL expression (Right). */
  def operand(expr: Expr): Either[Any, Frag] = expr match {
    case LiteralExpr(value) => value.get() match {
      // Strings wrapped in [% and %] are resolved through token.
      case s: String if s.startsWith("[%") && s.endsWith("%]") => Left(token(s))
      case v => Left(v)
    }
    case ConstantExpr(result) => Left(result.get())
    case XasTokenExpr(t) => Left(token(t))
    case VariableExpr(name, segments) =>
      val start: Any =
        // Other names come from the parameters first, then the context's variables, else null.
        if (name.equalsIgnoreCase("currentUser")) context.getCurrentUserObject
        else parameters.getOrElse(name, Option(context).flatMap(c => Option(c.getVariables)).map(_.get(name)).orNull)
      // Each segment reads a member of the object reached so far; once a value is not an object,
      // the result is null.
      Left(segments.foldLeft(start) {
        case (o: IDravivoObject, member) => o.getValue[AnyRef](context, member)
        case _ => null
      })
    case FunctionCallExpr("true", _) => Left(true)
    case FunctionCallExpr("false", _) => Left(false)
    case UnaryExpr(inner) => operand(inner) match {
      case Left(n: java.lang.Long) => Left(-n)
      case Left(n: java.lang.Integer) => Left(-n)
      case Left(d: java.math.BigDecimal) => Left(d.negate)
      case Right(sql) => Right(Frag("-(") + sql + ")")
      case Left(other) => fail(s"Cannot negate $other")
    }
    case BinaryExpr("mod", l, r) =>
      // HSQLDB gives a function's parameters no type, so both operands are cast to the Decimal attributes' type.
      Right(Frag("MOD(CAST(") + sqlValue(l) + " AS DECIMAL(28, 8)), CAST(" + sqlValue(r) + " AS DECIMAL(28, 8)))")
    case BinaryExpr(op, l, r) if Arithmetic.contains(op) =>
      // E.g. 2 div 4 gives (? / ?) with values 2 and 4.
      Right(Frag("(") + sqlValue(l) + s" ${Arithmetic(op)} " + sqlValue(r) + ")")
    case other => fail(s"Unsupported XPath value: $other")
  }

  /** The JDBC value of a constant compared with an attribute (None: an id). */
  def coerce(value: Any, primitive: Option[IMetaPrimitive], keepNumbers: Boolean = false): Any = value match {
    case null => null
    // Objects and identifiers are compared by their numeric id.
    case o: IDravivoObject => o.getId.toLong
    case i: IDravivoIdentifier => i.toLong
    case e: IMetaEnumValue => e.getIdentifier
    case c: Calendar => new Timestamp(c.getTimeInMillis)
    case d: Date => new Timestamp(d.getTime)
    // A Scala BigDecimal is unwrapped to java.math.BigDecimal for JDBC.
    case d: BigDecimal => d.bigDecimal
    case other if keepNumbers => other
    // None means an id, so " 42 " becomes 42L and a non-numeric string throws
    // NumberFormatException.
    case other => (primitive.map(_.getType), other) match {
      case (None, n: Number) => n.longValue
      case (None, s) => java.lang.Long.valueOf(s.toString.trim)
      // Numbers and digit strings are taken as epoch milliseconds.
      case (Some(PrimitiveType.DateTime), n: Number) => new Timestamp(n.longValue)
      case (Some(PrimitiveType.DateTime), s: String) if s.trim.matches("-?\\d+") => new Timestamp(s.trim.toLong)
      case (Some(PrimitiveType.Decimal), v) => new java.math.BigDecimal(v.toString)
      case (Some(PrimitiveType.Integer | PrimitiveType.Long | PrimitiveType.AutoNumber), n: Number) => n.longValue
      case (Some(PrimitiveType.Integer | PrimitiveType.Long | PrimitiveType.AutoNumber), s: String) => java.lang.Long.valueOf(s.trim)
      // Boolean.valueOf is true only for "true" in any case.
      case (Some(PrimitiveType.Boolean), s: String) => java.lang.Boolean.valueOf(s.trim)
      case (Some(PrimitiveType.String | PrimitiveType.Enum | PrimitiveType.HashString), v) => v.toString
      case (_, v) => v
    }
  }
}

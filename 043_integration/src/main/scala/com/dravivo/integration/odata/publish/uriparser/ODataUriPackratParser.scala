/*
 * Parses OData request paths and query option strings. parseODataResource matches the path against
 * the published services' paths, preferring the longest match, and classifies the remainder as the
 * service root, $metadata, an unbound action, or an entity-set path with navigation steps and an
 * optional $count or $query suffix. parseODataQuery parses each system query option with its own
 * grammar. Every grammar entry point goes through `run`, which demands that the whole input match
 * and throws IllegalArgumentException otherwise; the surrounding Try turns that into a Failure.
 * The $filter grammar is a precedence cascade from `or` down to primary, built on packrat parsers
 * so its recursive rules are memoized.
 */
package com.dravivo.integration.odata.publish.uriparser

import cats.data.NonEmptyList
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.integration.model.odata._
import com.dravivo.integration.odata.publish.ODataPathParser.ODataEntities

import scala.util.parsing.combinator.{PackratParsers, RegexParsers}
import scala.util.{Failure => TryFailure, Success => TrySuccess, Try}

/** Parses an OData resource path and the system query options ($filter, $orderby, $top, $skip, $select, $expand, $count). */
class ODataUriPackratParser(services: List[PublishedODataService]) extends RegexParsers with PackratParsers {

  /**
   * Removes one leading and one trailing slash so that configured and requested paths compare
   * equal, e.g. '/svc/v1/' becomes 'svc/v1'.
   */
  private def norm(path: String): String = path.stripPrefix("/").stripSuffix("/")

  def parseODataResource(path: String): Try[ODataPath] = {
    val p = norm(path)
    // The path is tried both as given and without an 'odata/' prefix, so it matches whether or not
    // the handler prefix is still present.
    val candidates = Seq(p, p.stripPrefix("odata/"))
    services
      .flatMap(s => candidates.collect {
        case c if c == norm(s.model.path) => (s, "")
        // A service matches exactly, leaving an empty remainder, or as a prefix that ends on a
        // segment boundary: 'svc/v1/Cars(1)' against 'svc/v1' leaves 'Cars(1)', while 'svc/v10'
        // does not match.
        case c if c.startsWith(norm(s.model.path) + "/") => (s, c.drop(norm(s.model.path).length + 1))
      })
      .sortBy { case (s, _) => -s.model.path.length }
      .headOption match {
        case None => TryFailure(new IllegalArgumentException(s"No OData service at '$path'."))
        case Some((service, rest)) => resource(service, rest)
      }
  }

  private def resource(service: PublishedODataService, rest: String): Try[ODataPath] = rest match {
    case "" => TrySuccess(ODataServicePath(service))
    case "$metadata" => TrySuccess(ODataMetadataPath(service))
    // A remainder equal to an exposed microflow name is an unbound action; this check comes before
    // the remainder is split into steps.
    case name if service.microflowByExposedName.contains(name) => TrySuccess(ODataUnboundActionPath(service, name))
    case _ =>
      val segments = rest.split('/').toList
      // A final $count or $query segment is a flag, not a step. For example,
      // 'Cars(1)/Parts/$count' gives the steps Cars(1) and Parts with count set to true.
      val (count, query, stepSegments) = segments.last match {
        case "$count" => (true, false, segments.init)
        case "$query" => (false, true, segments.init)
        case _        => (false, false, segments)
      }
      // `run` throws on a malformed step and Try turns that into a Failure; the first step must
      // name one of the service's entity paths.
      Try(stepSegments.map(s => run(resourcePathStep, s))).flatMap {
        case (first :: others) if service.entities.exists(_.model.path == first.name) =>
          // $query is accepted only directly on an entity set, never after a navigation step.
          if (query && others.isEmpty) TrySuccess(ODataQuerySegmentPath(service, first))
          else if (query) TryFailure(new IllegalArgumentException("$query on a navigation"))
          else TrySuccess(ODataEntities(service, NonEmptyList(first, others), count))
        case _ => TryFailure(new IllegalArgumentException(s"Unknown resource '$rest'."))
      }
  }

  /**
   * Options missing from the map stay None, but a present option that does not parse fails the
   * whole result.
   */
  def parseODataQuery(service: PublishedODataService, options: Map[String, String]): Try[QueryOperations] = Try {
    def opt[T](name: String, p: Parser[T]): Option[T] = options.get(name).map(run(p, _))
    // $count=true or $count=false takes precedence over the older $inlinecount=allpages or
    // $inlinecount=none.
    QueryOperations(
      select = opt("$select", selectOption),
      filter = opt("$filter", expr).map(Filter),
      orderBy = opt("$orderby", orderBy),
      expand = opt("$expand", expandOption),
      top = opt("$top", long).map(Top),
      skip = opt("$skip", long).map(Skip),
      inlineCount = opt("$count", boolean).orElse(opt("$inlinecount", "allpages" ^^^ true | "none" ^^^ false)).map(InlineCount)
    )
  }

  /**
   * parseAll requires the whole input to match, so trailing text such as '5x' for $top is
   * rejected.
   */
  private def run[T](p: Parser[T], input: String): T = parseAll(p, input) match {
    case Success(result, _) => result
    case failure: NoSuccess => throw new IllegalArgumentException(s"Cannot parse '$input': ${failure.msg}")
  }

  /**
   * A case-insensitive keyword that must end at a word boundary, so that 'or' does not match the
   * start of 'order'.
   */
  private def kw(word: String): Parser[String] = s"(?i)$word\\b".r

  lazy val identifier: Parser[String] = """[A-Za-z_][A-Za-z0-9_]*""".r
  lazy val long: Parser[Long] = """\d+""".r ^^ (_.toLong)
  lazy val boolean: Parser[Boolean] = kw("true") ^^^ true | kw("false") ^^^ false
  /**
   * A quoted string in which '' stands for one quote, so 'O''Neil' yields O'Neil.
   */
  lazy val stringLiteral: Parser[StringLiteral] = """'([^']|'')*'""".r ^^ (s => StringLiteral(s.substring(1, s.length - 1).replace("''", "'")))
  /**
   * Matches an integer only when no '.', digit or exponent follows; the digit in the lookahead
   * stops backtracking to a shorter prefix, so '12.5' and '1e3' fall through to decimal.
   */
  lazy val integer: Parser[Number] = """-?\d+(?![.\deE])""".r ^^ (Number(_, DataTypes.Long))
  /**
   * Drops one trailing type letter and keeps the text, typed as a string; for example '2.5m'
   * becomes Number("2.5", String).
   */
  lazy val decimal: Parser[Number] = """-?\d+(\.\d+)?([eE][-+]?\d+)?[mMdDfF]?""".r ^^ (s => Number(s.stripSuffix("m").stripSuffix("M").stripSuffix("d").stripSuffix("D").stripSuffix("f").stripSuffix("F"), DataTypes.String()))

  // Resource path step: Name, Name(1), Name('a'), Name(A=1,B='b')
  lazy val keyValue: Parser[KeyPropertyValue] = integer | stringLiteral
  /**
   * Accepts either comma-separated Name=value pairs or a single bare value, and the list is tried
   * first: (A=1,B='b') gives a KeyValueList, while (1) gives a bare integer.
   */
  lazy val keyPredicate: Parser[KeyPredicate] = "(" ~> (
    rep1sep(identifier ~ ("=" ~> keyValue), ",") ^^ (kvs => KeyValueList(NonEmptyList.fromListUnsafe(kvs.map { case n ~ v => KeyValuePair(n, v) }))) |
      keyValue) <~ ")"
  /**
   * A step without parentheses gets EmptyExp as its key.
   */
  lazy val resourcePathStep: Parser[ResourcePathStep] = identifier ~ opt(keyPredicate) ^^ {
    case name ~ key => ResourcePathStep(name, key.getOrElse(EmptyExp))
  }

  // $filter
  private def binary(ops: Map[String, BinaryOperations.BinaryOperation]): Parser[BinaryOperations.BinaryOperation] =
    // Builds one alternative for each operator keyword.
    ops.keys.map(k => kw(k) ^^^ ops(k)).reduce(_ | _)
  private def leftAssoc(operand: Parser[Expression], ops: Map[String, BinaryOperations.BinaryOperation]): Parser[Expression] =
    // Folds to the left, so 'a sub b sub c' parses as ((a sub b) sub c).
    operand ~ rep(binary(ops) ~ operand) ^^ { case first ~ rest => rest.foldLeft(first) { case (l, op ~ r) => BinaryExp(op, l, r) } }

  import BinaryOperations._
  /**
   * Precedence runs from loosest to tightest: or, and, comparison, add/sub, mul/div/mod, not, then
   * primary.
   */
  lazy val expr: PackratParser[Expression] = leftAssoc(andExpr, Map("or" -> Or))
  lazy val andExpr: PackratParser[Expression] = leftAssoc(comparison, Map("and" -> And))
  /**
   * Comparisons do not chain: at most one comparison operator may appear between two additive
   * operands.
   */
  lazy val comparison: PackratParser[Expression] = additive ~ opt(binary(Map("eq" -> Equal, "ne" -> NotEqual, "gt" -> Greater,
    "ge" -> GreaterOrEqual, "lt" -> Less, "le" -> LessOrEqual)) ~ additive) ^^ {
    case l ~ Some(op ~ r) => BinaryExp(op, l, r)
    case l ~ None         => l
  }
  lazy val additive: PackratParser[Expression] = leftAssoc(multiplicative, Map("add" -> Plus, "sub" -> Minus))
  lazy val multiplicative: PackratParser[Expression] = leftAssoc(unary, Map("mul" -> Multiply, "div" -> Division, "mod" -> Mod))
  /**
   * `not` is right-recursive, so 'not not x' nests twice.
   */
  lazy val unary: PackratParser[Expression] = kw("not") ~> unary ^^ (UnaryExp(UnaryOperations.Not, _)) | primary

  private val unaryFunctions = Map("length" -> UnaryOperations.Length, "year" -> UnaryOperations.Year, "month" -> UnaryOperations.Month,
    "day" -> UnaryOperations.Day, "hour" -> UnaryOperations.Hour, "minute" -> UnaryOperations.Minute, "second" -> UnaryOperations.Second)
  /**
   * Parses a two-argument call such as name(expr, expr).
   */
  private def call2(name: String): Parser[(Expression, Expression)] = kw(name) ~> "(" ~> expr ~ ("," ~> expr) <~ ")" ^^ { case a ~ b => (a, b) }

  lazy val function: PackratParser[Expression] =
    // substringof takes its arguments in the opposite order, so they are swapped:
    // substringof('a',Name) gives the same expression as contains(Name,'a').
    call2("startswith") ^^ { case (a, b) => BinaryExp(StartsWith, a, b) } |
      call2("endswith") ^^ { case (a, b) => BinaryExp(EndsWith, a, b) } |
      call2("contains") ^^ { case (a, b) => BinaryExp(Substring, a, b) } |
      call2("substringof") ^^ { case (a, b) => BinaryExp(Substring, b, a) } |
      unaryFunctions.keys.map(k => kw(k) ~> "(" ~> expr <~ ")" ^^ (UnaryExp(unaryFunctions(k), _))).reduce(_ | _)

  /**
   * Alternatives commit to the first one that succeeds, so the prefixed and pattern literals come
   * before the plain numbers; otherwise '2020-01-01' would parse as the integer 2020.
   */
  lazy val literal: PackratParser[Expression] =
    kw("null") ^^^ NullLiteral |
      boolean ^^ BooleanLiteral |
      "(?i)datetime(offset)?'".r ~> """[^']*""".r <~ "'" ^^ DateTime |
      "(?i)guid'".r ~> """[^']*""".r <~ "'" ^^ GuidLiteral |
      """\d{4}-\d{2}-\d{2}(T[0-9:.]+(Z|[+-]\d{2}:\d{2})?)?""".r ^^ DateTime |
      """[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}""".r ^^ GuidLiteral |
      """[A-Za-z_][A-Za-z0-9_]*(\.[A-Za-z_][A-Za-z0-9_]*)+'[^']*'""".r ^^ { s =>
        // A qualified enum literal: Ns.Color'Red' gives the type Ns.Color and the member Red.
        val q = s.indexOf('\''); EnumNameLiteral(s.take(q), s.substring(q + 1, s.length - 1))
      } |
      stringLiteral | integer | decimal

  /**
   * Tried in this order: an any/all lambda, then a multi-step path, then a single property. For
   * example, Parts/any(p: p/Price gt 5) binds p for the inner expression.
   */
  lazy val navigation: PackratParser[NavigationExpression] =
    identifier ~ ("/" ~> (kw("any") | kw("all"))) ~ ("(" ~> identifier <~ ":") ~ expr <~ ")" ^^ {
      case nav ~ op ~ v ~ e =>
        NavigationProperty(nav, if (op.equalsIgnoreCase("all")) All(LambdaVariable(v), e) else Any(LambdaVariable(v), e))
    } |
      identifier ~ ("/" ~> navigation) ^^ { case nav ~ rest => NavigationProperty(nav, rest) } |
      identifier ^^ (Property(_))

  /**
   * Functions are tried before literals and navigation, because a committed navigation would read
   * 'year' as a property and then fail on the '('.
   */
  lazy val primary: PackratParser[Expression] = "(" ~> expr <~ ")" | function | literal | navigation

  // $orderby
  lazy val orderBy: Parser[OrderByList] = rep1sep(navigation ~ opt(kw("asc") ^^^ true | kw("desc") ^^^ false), ",") ^^ { items =>
    // The direction defaults to ascending.
    OrderByList(items.map { case p ~ asc => OrderByItem(p, asc.getOrElse(true)) })
  }

  // $select
  lazy val selectItem: Parser[SelectItem] =
    "*" ^^^ Property("*") |
      identifier ~ ("/" ~> selectItem) ^^ { case nav ~ item => NavigationPropertySelectItem(Property(nav), Some(item)) } |
      identifier ^^ (Property(_))
  lazy val selectOption: Parser[Select] = rep1sep(selectItem, ",") ^^ Select

  // $expand: Nav, Nav/Nav2, Nav($select=A,B;$expand=Nav3)
  lazy val expandOptions: Parser[List[Expand.ExpandOption]] = repsep(
    "$select=" ~> selectOption ^^ Expand.NestedSelect | "$expand=" ~> expandOption ^^ Expand.NestedExpand, ";")
  /**
   * For example, Parts/Supplier($select=Name) gives the path [Parts, Supplier] with one nested
   * select option.
   */
  lazy val expandItem: Parser[Expand.Item] = rep1sep(identifier, "/") ~ opt("(" ~> expandOptions <~ ")") ^^ {
    case names ~ options => Expand.Item(Expand.Path(names.map(Property(_))), options.getOrElse(Nil))
  }
  lazy val expandOption: Parser[Expand] = rep1sep(expandItem, ",") ^^ Expand.apply
}

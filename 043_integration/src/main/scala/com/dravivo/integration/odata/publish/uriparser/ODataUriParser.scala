/*
 * Turns a parsed query path into an ODataQuery whose XPath uses internal names. The first step of
 * the resource path chooses the entity set. Each later step follows an association by exposed name
 * and adds a constraint that reaches back to its parent, so the final XPath selects the last
 * entity reached. FilterToXPath translates $filter and $orderby, $select becomes member paths, and
 * $expand becomes a nested tree of associations. Any unknown exposed name throws an ODataException
 * carrying a not-found response, which the outer Try returns as a Failure.
 */
package com.dravivo.integration.odata.publish.uriparser

import com.dravivo.core.ICore
import com.dravivo.datastorage.QueryBuilder.SortColumn
import com.dravivo.datastorage.model.Model
import com.dravivo.integration.data.odata.query.{ODataQuery, Expand => DataExpand}
import com.dravivo.integration.data.odata.{ODataException, StatusErrorResponse}
import com.dravivo.integration.model.odata.BinaryOperations._
import com.dravivo.integration.model.odata.OperationToXPathString._
import com.dravivo.integration.model.odata._
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext

import scala.util.Try

/** Resolves a parsed OData query path against its service into an XPath query with selection, expansion and sorting. */
object ODataUriParser {

  def apply(path: ODataQueryPath, core: ICore, logger: ILogNode, context: IContext): Try[ODataQuery] = Try {
    val service = path.service
    val ops = path.queryOperatorDef
    val root = service.getEntityByEntitySetName(path.resourcePath.head.name)
    // Walk the navigation steps; each step's constraint reaches back to the previous entity through its association.
    val (entity, constraint, single) = path.resourcePath.tail.foldLeft(
      (root, keyConstraint(root, path.resourcePath.head.collectionNavigation), false)) {
      // For example, if Car has the key attribute Code, Cars(1)/Parts gives Part the constraint
      // 'M.Part_Car/M.Car[Code = 1]', and any key on the Parts step is added with 'and'.
      case ((parent, parentConstraint, _), step) =>
        // An unknown navigation name gives not-found.
        val association = parent.getAssociationByExposedName(step.name).getOrElse(notFound)
        val target = associated(service, association)
        val back = s"${association.internalName}/${parent.internalName}" + parentConstraint.fold("")(c => s"[$c]")
        (target, Some((back :: keyConstraint(target, step.collectionNavigation).toList).mkString(" and ")),
          association.isSingleResult(target.metaObject))
    }
    // The result is a single entry when the last step has a key or the last association yields one
    // object.
    val hasKey = path.resourcePath.last.collectionNavigation != EmptyExp
    val filter = ops.filter.map(f => new FilterToXPath(service).apply(f.expression, entity, None))
    val conditions = constraint.toList ++ filter
    // Produces //Entity followed by each condition in its own brackets, the navigation constraint
    // first and the filter second.
    val xpath = s"//${entity.internalName}" + (if (conditions.isEmpty) "" else conditions.map(c => s"[$c]").mkString)

    ODataQuery(
      entity = entity,
      xpath = xpath,
      countXpath = s"count($xpath)",
      selection = ops.select.fold(List.empty[String])(s => selection(service, entity, s.selectClause)),
      expand = ops.expand.fold(DataExpand.empty)(e => expand(service, entity, e.items)),
      sortColumns = ops.orderBy.fold(Seq.empty[SortColumn])(_.orderByItems.map(i =>
        SortColumn(new FilterToXPath(service).apply(i.property, entity, None), i.ascending))),
      top = ops.top.map(_.p),
      skip = ops.skip.map(_.p),
      isCount = path.count,
      isEntry = hasKey || single,
      isInlineCount = ops.inlineCount.exists(_.value),
      resourcePathHasNavigation = path.resourcePath.tail.nonEmpty,
      publishAssociations = service.model.publishAssociations
    )
  }

  private def notFound: Nothing = throw ODataException(StatusErrorResponse.notFound)

  private def associated(service: PublishedODataService, association: DataAssociation): DataEntity =
    association.associatedEntity(service).getOrElse(notFound)

  /**
   * Maps an exposed name to the name used in XPath: attributes and associations use their internal
   * names, and the system id uses the model's id attribute name.
   */
  private def memberName(entity: DataEntity, exposedName: String): String =
    entity.members.find(_.exposedName == exposedName).getOrElse(notFound) match {
      case a: DataAttribute   => a.internalName
      case _: DataSystemId    => Model.IdAttributeName
      case a: DataAssociation => a.internalName.toString
    }

  /**
   * Strings are quoted again with '' doubling, so O'Neil becomes 'O''Neil'; numbers go in as their
   * text.
   */
  private def literal(value: KeyPropertyValue): String = value match {
    case Number(v, _)     => v
    case StringLiteral(s) => "'" + s.replace("'", "''") + "'"
  }

  /**
   * A bare value refers to the id when the entity has no key attributes, or to its single key
   * attribute; a bare value on a composite key gives not-found.
   */
  private def keyConstraint(entity: DataEntity, key: CollectionNavigation): Option[String] = key match {
    case EmptyExp => None
    case KeyValueList(items) => Some(items.toList.map(kv => s"${memberName(entity, kv.name)} = ${literal(kv.value)}").mkString(" and "))
    case value: KeyPropertyValue => entity.keyMembers match {
      case Left(_)                 => Some(s"${Model.IdAttributeName} = ${literal(value)}")
      case Right(Seq(attribute))   => Some(s"${attribute.internalName} = ${literal(value)}")
      case Right(_)                => notFound
    }
  }

  /**
   * '*' adds nothing, which leaves the selection empty; an association contributes its path, and
   * any other member contributes its internal name.
   */
  private def selection(service: PublishedODataService, entity: DataEntity, items: Seq[SelectItem]): List[String] =
    items.toList.flatMap {
      case Property("*", _) => Nil
      case Property(name, _) => entity.members.find(_.exposedName == name).getOrElse(notFound) match {
        case a: DataAssociation => List(a.path)
        case _                  => List(memberName(entity, name))
      }
      case NavigationPropertySelectItem(Property(nav, _), item) =>
        val association = entity.getAssociationByExposedName(nav).getOrElse(notFound)
        // A navigation with nothing selected beneath it selects the association path itself;
        // otherwise each nested member gets the association path as a prefix.
        selection(service, associated(service, association), item.toSeq) match {
          case Nil  => List(association.path)
          case subs => subs.map(association.path + _)
        }
    }

  private def expand(service: PublishedODataService, entity: DataEntity, items: Seq[Expand.Item]): DataExpand =
    // Groups items by their first navigation, so Parts and Parts/Supplier expand Parts once.
    // Longer paths pass their tail down, and a one-step item's nested $expand options are expanded
    // on the target; only nested $expand options are followed.
    DataExpand(items.groupBy(_.path.propertyPath.head.value).toSeq.map { case (nav, navItems) =>
      val association = entity.getAssociationByExposedName(nav).getOrElse(notFound)
      val target = associated(service, association)
      val further = navItems.flatMap { item =>
        val rest = item.path.propertyPath.tail
        if (rest.nonEmpty) Seq(Expand.Item(Expand.Path(rest), item.expandOptions))
        else item.expandOptions.collect { case Expand.NestedExpand(nested) => nested.items }.flatten
      }
      (association, target, expand(service, target, further))
    })

  /** OData $filter and $orderby expressions as XPath over the published entity's internal names. */
  private class FilterToXPath(service: PublishedODataService) {

    def apply(e: Expression, entity: DataEntity, lambda: Option[String]): String = e match {
      // String functions become function calls, and every other binary operator becomes an infix
      // expression in parentheses.
      case BinaryExp(op @ (StartsWith | EndsWith | Substring), l, r) =>
        s"${op.asXPathString}(${apply(l, entity, lambda)}, ${apply(r, entity, lambda)})"
      case BinaryExp(op, l, r) =>
        // `value` runs on both operands with the other operand as context, so enum mapping works
        // with the literal on either side.
        s"(${value(l, r, entity, lambda)} ${op.asXPathString} ${value(r, l, entity, lambda)})"
      case UnaryExp(op, exp) => s"${op.asXPathString}(${apply(exp, entity, lambda)})"
      // Inside a lambda, a path that starts with the lambda variable (p/Price) refers to the
      // current related object, so the variable step is dropped.
      case NavigationProperty(variable, rest) if lambda.contains(variable) => apply(rest, entity, None)
      case NavigationProperty(nav, rest) =>
        val association = entity.getAssociationByExposedName(nav).getOrElse(notFound)
        val target = associated(service, association)
        val step = s"${association.internalName}/${target.internalName}"
        rest match {
          // `any` requires a related object that satisfies the expression; `all` requires that no
          // related object fails it, written as not(step[not(exp)]).
          case Any(variable, exp) => s"$step[${apply(exp, target, Some(variable.name))}]"
          case All(variable, exp) => s"not($step[not(${apply(exp, target, Some(variable.name))})])"
          case _                  => s"$step/${apply(rest, target, lambda)}"
        }
      case Property(name, _) => memberName(entity, name)
      case NavigationExpressionContainer(exp) => apply(exp, entity, lambda)
      case StringLiteral(s) => "'" + s.replace("'", "''") + "'"
      case Number(v, _) => v
      case BooleanLiteral(b) => b.toString
      // null maps to the XPath keyword empty.
      case NullLiteral => "empty"
      case DateTime(v) => s"'$v'"
      case GuidLiteral(v) => s"'$v'"
      case EnumNameLiteral(_, name) => s"'$name'"
      case _ => throw new IllegalArgumentException(s"Unsupported expression $e")
    }

    /** A literal compared with an enumeration attribute is the enumeration value's exposed name: it becomes its key. */
    private def value(e: Expression, other: Expression, entity: DataEntity, lambda: Option[String]): String = (e, other) match {
      // The mapping applies only when p names an enumeration attribute; otherwise the literal
      // stays an ordinary literal.
      case (StringLiteral(name), Property(p, _)) => enumKey(entity, p, name).getOrElse(apply(e, entity, lambda))
      case (EnumNameLiteral(_, name), Property(p, _)) => enumKey(entity, p, name).getOrElse(apply(e, entity, lambda))
      case _ => apply(e, entity, lambda)
    }

    /**
     * A name that is not among the enumeration's values is kept as given.
     */
    private def enumKey(entity: DataEntity, property: String, name: String): Option[String] =
      entity.attributes.find(_.exposedName == property).map(_.valueType).collect {
        case enum: EnumValue => "'" + enum.getValue(name).getOrElse(name).replace("'", "''") + "'"
      }
  }
}

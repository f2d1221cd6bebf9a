/*
 * Defines an immutable syntax tree for query expressions: property paths, numeric and enum
 * literals, lambda filters over a variable, binary and unary operations, ordering items, and
 * expand clauses with nested select or expand options. Marker traits group nodes by the positions
 * they may fill, such as key values, navigation paths or select items. Trees are rebuilt through
 * copies rather than changed in place.
 */
package com.dravivo.integration.model.odata

import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.integration.model.odata.Expand.Item

trait Expression

trait CollectionNavigation extends Expression

trait KeyPredicate extends CollectionNavigation

trait KeyPropertyValue extends KeyPredicate

trait NavigationExpression extends Expression

final case class Property(value: String, aliasOrName: Option[String] = None) extends NavigationExpression with SelectItem

/**
 * Paths nest to the right: a/b/c is NavigationProperty("a", NavigationProperty("b",
 * Property("c"))).
 */
final case class NavigationProperty(value: String, navigation: NavigationExpression) extends NavigationExpression

/**
 * The literal stays as text; dataType says how to read it.
 */
final case class Number(value: String, dataType: DataType) extends Expression with KeyPropertyValue

final case class EnumNameLiteral(enumType: String, enumName: String) extends Expression

/**
 * Within this package, the name Any refers to this class rather than scala.Any.
 */
final case class Any(variableName: LambdaVariable, expression: Expression) extends NavigationExpression

final case class All(variableName: LambdaVariable, expression: Expression) extends NavigationExpression

trait SelectItem extends Expression

/**
 * None ends the path at navigationProperty; Some continues it.
 */
case class NavigationPropertySelectItem(navigationProperty: Property, selectItem: Option[SelectItem]) extends SelectItem

case class BinaryExp(op: BinaryOperations.BinaryOperation, left: Expression, right: Expression) extends Expression {
  /**
   * Returns a new node; this one stays unchanged.
   */
  def withLeft(l: Expression) = copy(left = l)

  def withRight(r: Expression) = copy(right = r)
}

case class UnaryExp(op: UnaryOperations.UnaryOperation, exp: Expression) extends Expression {
  def withExpression(e: Expression) = copy(exp = e)
}

case class OrderByItem(property: NavigationExpression, ascending: Boolean) extends Expression

case class Expand(items: Seq[Item]) extends Expression

object Expand {

  /**
   * Sealed, so pattern matches over NestedSelect and NestedExpand can be checked for
   * exhaustiveness.
   */
  sealed trait ExpandOption

  case class Path(propertyPath: Seq[Property])

  case class Item(path: Path, expandOptions: List[ExpandOption] = Nil) extends Expression

  case class NestedSelect(select: Select) extends ExpandOption

  case class NestedExpand(nested: Expand) extends ExpandOption

}

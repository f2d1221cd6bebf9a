/*
 * Runs one model-selected list operation inside a microflow and returns its value as the action
 * result. execute reads the first list and the optional second list or object from the scope,
 * turns each into a sequence of objects, and dispatches on the operation type. Set-style
 * operations compare objects by identifier. Filter and find compare one member, or evaluate an
 * expression per object. Sort, head, tail and range reorder or slice the first list, and sorting
 * uses per-type orderings with a locale-aware collator for strings.
 */
package com.dravivo.modules.microflowengine.actions.list

import java.text.Collator
import java.util.Locale

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value._
import com.dravivo.implicits._
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.OffsetAmountUtil.warnIfCannotFitInInt
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.shared.util.MiscUtils._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.util.paths.AttributePath

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * memberName and expression drive the member-value filter and find; expression also drives the
 * expression-based filter and find and the range offset, while expression2 is read only as the
 * range amount.
 */
class ListOperationAction(
  component: LocalComponent,
  memberName: String,
  expression: MxExpressionImpl,
  expression2: MxExpressionImpl,
  modelListOperation: ModelListOperation,
  override val outputVariableName: Option[String]
) extends MicroflowAction {

  override def name = "ListOperation"

  override def inputVariableNames = Set(l1VarName, l2VarName)

  override def inputConstants: Map[String, AnyRef] = Map("listOperationType" -> modelListOperation)

  val l1VarName = modelListOperation.listVariableName
  /**
   * Set only for binary operations; for all others it is null.
   */
  val l2VarName = modelListOperation.asOptionOf[ModelBinaryListOperation].map(_.secondListOrObjectVariableName).orNull

  override def execute(microflow: Microflow) = {
    val context = microflow.getContext
    val variables = microflow.getScope.getVariables
    // A variable missing from the scope yields an empty sequence, so every operation still runs.
    val l1: scala.collection.Seq[IDravivoObject] = variables.get(l1VarName).map(toObjectSeq).getOrElse(Seq())
    val l2: scala.collection.Seq[IDravivoObject] = variables.get(l2VarName).map(toObjectSeq).getOrElse(Seq())

    // These are defs, so each use builds a fresh set. A LinkedHashSet drops duplicate identifiers
    // and keeps first-seen order, which fixes the order of union, intersect and subtract results.
    def s1 = mutable.LinkedHashSet[IDravivoIdentifier]() ++ l1.map(_.getId)
    def s2 = mutable.LinkedHashSet[IDravivoIdentifier]() ++ l2.map(_.getId)
    // Maps identifiers back to objects; if both lists hold an identifier, toMap keeps the later
    // entry, the one from l2.
    def m = (l1 ++ l2).map(c => c.getId -> c).toMap

    val value = modelListOperation match {
      case _: ModelContains =>
        // An empty second list gives false, not the vacuous true of subsetOf; for l1 [a,b] and l2
        // [b] the result is true.
        if (s2.isEmpty) BooleanValue.False
        else BooleanValue(s2.subsetOf(s1))
      case _: ModelUnion =>
        // l1's order comes first, then new items from l2: {a,b} | {b,c} gives [a,b,c].
        ListValue((s1 | s2).map(m))
      case _: ModelIntersect =>
        ListValue((s1 & s2).map(m))
      case _: ModelSubtract =>
        // subtractAll changes its receiver, which here is only the fresh set built by s1.
        ListValue(s1.subtractAll(s2).map(m))
      case _: ModelListEquals =>
        // Set equality ignores order and duplicates, so [a,b,a] equals [b,a].
        BooleanValue(s1 == s2)
      case _: ModelFilter =>
        // The expression is evaluated once and compared against memberName on each object of l1.
        val value = expression.evaluate(context, variables)
        ListValue(l1.filter(isEqual(context, _, value)))
      case _: ModelFind =>
        val value = expression.evaluate(context, variables)
        l1.find(isEqual(context, _, value)).fold(DravivoValue.empty)(ObjectValue(_))
      case so: ModelSort =>
        val sortings = so.sortItemList.items.toList
        ListValue(sortList(context, sortings, l1.toList))
      case _: ModelHead =>
        l1.headOption.fold(DravivoValue.empty)(ObjectValue(_))
      case _: ModelTail =>
        ListValue(l1.drop(1))
      case _: ModelListRange =>
        // Only a positive LongValue counts; zero, negatives and other values give None, and values
        // beyond Int range are narrowed by toInt.
        def evaluateToPositiveInt(expr: MxExpressionImpl, name: String): Option[Int] = {
          val dravivoValue = expr.evaluate(context, variables)
          warnIfCannotFitInInt(component.core, "Core", name, dravivoValue)
          dravivoValue.toOption.collect {
            case l: LongValue if l.value > 0 =>
              l.value.toInt
          }
        }
        val from = evaluateToPositiveInt(expression, "Offset").getOrElse(0)
        // Offset 2 and amount 3 give slice(2, 5), the third to fifth items; with no amount,
        // everything from the offset is kept.
        val until = evaluateToPositiveInt(expression2, "Amount").map(from + _).getOrElse(Int.MaxValue)
        ListValue(l1.slice(from, until))
      case _: ModelFilterByExpression =>
        ListValue(l1.filter(isMatchingExpression(context, _, variables)))
      case _: ModelFindByExpression =>
        l1.find(isMatchingExpression(context, _, variables)).fold(DravivoValue.empty)(ObjectValue(_))
      case _ =>
        throw new DravivoRuntimeException(s"Undefined list operation '$modelListOperation")
    }
    new Result(value)
  }

  private def isEqual(context: IContext, obj: IDravivoObject, value: DravivoValue): Boolean =
    (obj.get(memberName)(context), value) match {
      // Comparing as decimals makes values of different scale equal, for example 1 and 1.0.
      case (x: NumberValue, y: NumberValue) => x.toDecimal.compareTo(y.toDecimal) == 0
      case (x: IdentifierValue, y: ObjectValue) => x.value == y.value.getId
      case (x: RefSetValue, y: RefSetValue) => x.value == y.value
      case (x: RefSetValue, y: ListValue) => x.value == y.value.asScala.map(_.getId).asJava
      // An enumeration attribute is held as a string, so it is matched against the enumeration
      // value's identifier.
      case (x: StringValue, y: EnumerationValue) => x.value == y.value.getIdentifier
      case (x, y) => x == y
    }

  private def isMatchingExpression(context: IContext, obj: IDravivoObject, variables: Map[String, DravivoValue]): Boolean =
    // Each object is bound as currentObject, replacing any scope variable of that name.
    expression.evaluate(context, variables.+("currentObject" -> ObjectValue(obj))) match {
      case b: BooleanValue => b.value
      case _ =>
        throw new DravivoRuntimeException("Expression did not return a boolean")
    }

  /**
   * A single object becomes a one-element sequence; a null list or any other value becomes empty.
   */
  private def toObjectSeq(dravivoValue: DravivoValue): scala.collection.Seq[IDravivoObject] = dravivoValue match {
    case value: ObjectValue => Seq(value.value)
    case value: ListValue if value.value != null => value.value.asScala
    case _ => Seq()
  }

  private def sortList(context: IContext, sortings: List[ModelSortItem], l1: List[IDravivoObject]): List[IDravivoObject] = {

    val stringOrdering = new ListOperationAction.StringOrdering(component.core.getLocale(context))

    // Enums sort by their string value with the collator. A primitive type not in this map makes
    // the lookup throw.
    val typeToOrdering: Map[PrimitiveType, Ordering[_]] = Map(
      PrimitiveType.Integer -> Ordering[Int],
      PrimitiveType.Long -> Ordering[Long],
      PrimitiveType.AutoNumber -> Ordering[Long],
      PrimitiveType.Decimal -> Ordering[java.math.BigDecimal],
      PrimitiveType.Boolean -> Ordering[Boolean],
      PrimitiveType.DateTime -> Ordering[java.util.Date],
      PrimitiveType.Enum -> stringOrdering,
      PrimitiveType.String -> stringOrdering,
      PrimitiveType.HashString -> stringOrdering)

    // Sorts on a single attribute; objects without a value for it are kept at the end.
    def sortItBaby(sorting: ModelSortItem, list: List[IDravivoObject]): List[IDravivoObject] = {
      // This return is needed because list.head below supplies the entity metadata.
      if (list.isEmpty)
        return list

      def ordering(entity: IMetaPrimitive.PrimitiveType): Ordering[AnyRef] =
        if (sorting.sortOrder == ModelSortOrderEnum.ASCENDING) typeToOrdering(entity).asInstanceOf[Ordering[AnyRef]]
        else typeToOrdering(entity).asInstanceOf[Ordering[AnyRef]].reverse

      val attributeName = AttributePath.attributeName(sorting.attributePath)
      val partitioned = list.partition(_.get(attributeName)(context).nonEmpty)
      val entity = component.core.getMetaObject(list.head.getType)
      val dataType = entity.getMetaPrimitive(attributeName).getType
      // sortBy and partition are stable, so ties keep the order left by earlier passes. In both
      // directions, objects with empty values stay after the sorted ones.
      partitioned._1.sortBy(_.getValue[AnyRef](context, attributeName))(ordering(dataType)) ::: partitioned._2
    }

    // Applied from the last sort item to the first, so the first one is the primary key.
    sortings.foldRight(l1) {
      (sorting, sortedList) => sortItBaby(sorting, sortedList)
    }
  }
}

object ListOperationAction {
  private class StringOrdering(locale: Locale) extends Ordering[String] {
    private val collator = Collator.getInstance(locale)
    // Tertiary strength still tells case and accent variants apart, but orders them by the
    // locale's rules, not by code point.
    collator.setStrength(Collator.TERTIARY)
    override def compare(x: String, y: String): Int = collator.compare(x, y)
  }
}

/*
 * Computes an aggregate over a list of objects read from the microflow scope and returns it as the
 * action's result. execute picks a branch by the configured function; the numeric branches fold
 * either an attribute's values or a per-object expression's results into a BigDecimal plus a count
 * of values used. ANY, ALL and REDUCE evaluate the expression once per object, with currentObject
 * (and, for REDUCE, currentResult) added to the scope variables. Numeric results come back as
 * BigDecimal when dataType is "Decimal", otherwise as Long.
 */
package com.dravivo.modules.microflowengine.actions.list

import java.math.BigDecimal

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.{BooleanValue, LongValue, DravivoValue, NumberValue, ObjectValue}
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelAggregateFunctionEnum
import com.dravivo.modules.microflowengine.actions.MicroflowAction.getObjectList
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.paths.AttributePath

class AggregateAction(component: LocalComponent
                      , inputVariableName: String
                      , aggregateFunction: ModelAggregateFunctionEnum
                      , attributePath: String
                      , expression: Option[MxExpressionImpl]
                      , useExpression: Boolean
                      , reduceInitialValueExpression: Option[MxExpressionImpl]
                      , dataType: String
                      , override val outputVariableName: Option[String]) extends MicroflowAction {

  override def name: String = "Aggregate"

  /**
   * The Boolean is boxed because the map holds AnyRef values; aggregateFunction and attributePath
   * are passed through unchanged.
   */
  override def inputConstants: Map[String, AnyRef] = Map(
    "aggregateFunction" -> aggregateFunction,
    "attributeName" -> attributePath,
    "useExpression" -> java.lang.Boolean.valueOf(useExpression)
  )

  override def inputVariableNames: Set[String] = Set(inputVariableName)

  override def execute(microflow: Microflow): Result = {
    implicit val context: IContext = microflow.getContext
    val mxObjects = getObjectList(microflow.getScope, inputVariableName).toIndexedSeq
    // An empty path gives an empty name; attribute folding only uses it when useExpression is
    // false.
    val attrName = if (attributePath.isEmpty) "" else AttributePath.attributeName(attributePath)
    // Only the exact string "Decimal" selects BigDecimal output; every other dataType makes
    // MAXIMUM, MINIMUM and SUM return a Long.
    val isDecimal = dataType == "Decimal"

    // Implicit so each helper receives the scope variables, which the expression-based helpers
    // extend per object without changing the scope itself.
    implicit val variables: Map[String, DravivoValue] = microflow.getScope.getVariables

    val value: DravivoValue = aggregateFunction match {
      case ModelAggregateFunctionEnum.COUNT =>
        // COUNT is the list size, whatever the attribute values are, so an empty list gives 0.
        LongValue.of(mxObjects.size.toLong)

      case ModelAggregateFunctionEnum.MAXIMUM =>
        DravivoValue(calcMax(isDecimal, mxObjects, attrName))

      case ModelAggregateFunctionEnum.MINIMUM =>
        DravivoValue(calcMin(isDecimal, mxObjects, attrName))

      case ModelAggregateFunctionEnum.AVERAGE =>
        DravivoValue(calcAvg(mxObjects, attrName))

      case ModelAggregateFunctionEnum.SUM =>
        DravivoValue(calcSum(isDecimal, mxObjects, attrName))

      case ModelAggregateFunctionEnum.ANY =>
        DravivoValue(calcAny(mxObjects))

      case ModelAggregateFunctionEnum.ALL =>
        DravivoValue(calcAll(mxObjects))

      case ModelAggregateFunctionEnum.REDUCE =>
        calcReduce(mxObjects)
    }

    new Result(value)
  }

  private def calcMax(isDecimal: scala.Boolean, mxObjects: IndexedSeq[IDravivoObject], attrName: String)(implicit context: IContext, variables: Map[String, DravivoValue]): java.lang.Number = {
    val (max, _) =
    if (useExpression) {
      // A null initial value makes the first value become the accumulator; if there are no values,
      // max stays null.
      foldBigDsWithExpression(initial = null, (acc: BigDecimal, bd: BigDecimal) => if (acc == null) bd else acc.max(bd), mxObjects)
    } else {
      foldBigDs(initial = null, (bd, acc) => if (acc == null) bd else acc.max(bd), mxObjects, attrName)
    }
    // longValue truncates, so a maximum of 3.9 becomes 3 for a non-decimal type; a null maximum
    // stays null.
    if (isDecimal) max else if (max != null) max.longValue else null
  }
  private def calcMin(isDecimal: scala.Boolean, mxObjects: IndexedSeq[IDravivoObject], attrName: String)(implicit context: IContext, variables: Map[String, DravivoValue]): java.lang.Number = {
    val (min, _) =
    if (useExpression) {
      foldBigDsWithExpression(initial = null, (acc: BigDecimal, bd: BigDecimal) => if (acc == null) bd else acc.min(bd), mxObjects)
    } else {
      foldBigDs(initial = null, (bd, acc) => if (acc == null) bd else acc.min(bd), mxObjects, attrName)
    }
    // Same conversion as calcMax: a minimum of -2.5 becomes -2, and an empty input gives null.
    if (isDecimal) min else if (min != null) min.longValue else null
  }
  private def calcAvg(mxObjects: IndexedSeq[IDravivoObject], attrName: String)(implicit context: IContext, variables: Map[String, DravivoValue]): java.lang.Number = {
    val (sum, cnt) =
      if (useExpression) {
        foldBigDsWithExpression(BigDecimal.ZERO, _ add _, mxObjects)
      } else {
        foldBigDs(BigDecimal.ZERO, _ add _, mxObjects, attrName)
      }
    // Divides by the count of values actually used: for values 2, null and 4 via attributes, the
    // sum is 6 and the count 2, giving 3. Rounding follows the project's decimal math context, and
    // an empty input gives null.
    if (cnt == 0) null else sum.divide(new BigDecimal(cnt), component.projectStore.getProjectSettings.modelSettings().decimalMathContext())
  }
  private def calcSum(isDecimal: scala.Boolean, mxObjects: IndexedSeq[IDravivoObject], attrName: String)(implicit context: IContext, variables: Map[String, DravivoValue]): java.lang.Number = {
    val (sum, cnt) =
    if (useExpression) {
      foldBigDsWithExpression(BigDecimal.ZERO, _ add _, mxObjects)
    } else {
      foldBigDs(BigDecimal.ZERO, _ add _, mxObjects, attrName)
    }
    // With no values the result is a typed zero rather than null; otherwise a non-decimal sum such
    // as 2.7 + 1.5 = 4.2 is truncated to 4.
    if (cnt == 0) (if (isDecimal) new BigDecimal(s"0") else 0L) else if (isDecimal) sum else sum.longValue
  }
  private def calcAny(mxObjects: IndexedSeq[IDravivoObject])(implicit context: IContext, variables: Map[String, DravivoValue]) = {
    // exists stops at the first true, and an empty list gives false without evaluating anything; a
    // missing expression or a non-boolean result throws.
    mxObjects.exists { obj =>
      expression.map(_.evaluate(context, variables + ("currentObject" -> ObjectValue(obj)))) match {
        case Some(x: BooleanValue) => x.value
        case _ => throw new DravivoRuntimeException("Expression did not return a boolean")
      }
    }
  }
  private def calcAll(mxObjects: IndexedSeq[IDravivoObject])(implicit context: IContext, variables: Map[String, DravivoValue]) = {
    // forall stops at the first false, and an empty list gives true.
    mxObjects.forall { obj =>
      expression.map(_.evaluate(context, variables + ("currentObject" -> ObjectValue(obj)))) match {
        case Some(x: BooleanValue) => x.value
        case _ => throw new DravivoRuntimeException("Expression did not return a boolean")
      }
    }
  }
  private def calcReduce(mxObjects: IndexedSeq[IDravivoObject])(implicit context: IContext, variables: Map[String, DravivoValue]) = {
      // get throws when no initial-value expression is set; for an empty list this initial value
      // is the result.
      val initial = reduceInitialValueExpression.get.evaluate(context, variables)
      mxObjects.foldLeft(initial) { case (acc, o) =>
        expression.map(_.evaluate(context, variables
          + ("currentObject" -> ObjectValue(o))
          + ("currentResult" -> acc)
        )).orNull
      }
  }

  /**
   * fn receives the object's value first and the accumulator second, the opposite order to
   * foldBigDsWithExpression.
   */
  private def foldBigDs(initial: BigDecimal, fn: (BigDecimal, BigDecimal) => BigDecimal, mxObjects: IndexedSeq[IDravivoObject], attrName: String)(implicit context: IContext): (BigDecimal, Int) = {
    var cnt = 0
    val result = mxObjects.foldLeft(initial) { case (acc, o) =>
      val m = o.getMember(context, attrName)
      val bdOption =
        // Members without read access and null values are skipped, and they are not counted
        // either.
        if (!m.hasReadAccess(context)) None else Option(m.getValue(context)).map(asBigDecimal)
      if (bdOption.nonEmpty) {
        cnt += 1
      }
      bdOption.fold(acc)(fn(_, acc))
    }
    (result, cnt)
  }

  private def foldBigDsWithExpression(initial: BigDecimal, fn: (BigDecimal, BigDecimal) => BigDecimal, mxObjects: IndexedSeq[IDravivoObject])(implicit context: IContext, variables: Map[String, DravivoValue]): (BigDecimal, Int) = {
    var cnt = 0
    val result = mxObjects.foldLeft(initial) { case (acc, o) =>
      expression.map(_.evaluate(context, variables + ("currentObject" -> ObjectValue(o)))) match {
        // Every object must produce a number: a null, a non-number result or a missing expression
        // throws, so no object is skipped here.
        case Some(x: NumberValue) => cnt += 1; fn(acc, x.toDecimal)
        case _ => throw new DravivoRuntimeException("Expression did not return a decimal")
      }
    }
    (result, cnt)
  }
}

/*
 * Computes one aggregate (count, max, min, average or sum) over stored objects by building an
 * XPath aggregate query and handing it to the core to evaluate, instead of loading a list. execute
 * first resolves scope variables in the constraint. It then wraps the path in the aggregate
 * function. Last, it picks the integral or decimal retrieval call, which decides the type of the
 * returned value. Any other aggregate function raises a DravivoRuntimeException, and so does a
 * non-numeric attribute for max, min or sum.
 */
package com.dravivo.modules.microflowengine.actions.list

import com.dravivo.basis.value.{DecimalValue, LongValue, DravivoValue}
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.microflows.MicroflowAction
import com.dravivo.model.microflows.ModelAggregateFunctionEnum
import com.dravivo.modules.microflowengine.actions.MicroflowScopeVariableLookup
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.util.paths.{AttributePath => attr}
import com.dravivo.basis.component.LocalComponent

class AggregateUsingDatabaseAction(component: LocalComponent,
                                   objectType: String,
                                   xpathConstraint: String,
                                   aggregateFunction: ModelAggregateFunctionEnum,
                                   attributePath: String,
                                   override val outputVariableName: Option[String]) extends MicroflowAction {
  override def name: String = "AggregateUsingDatabase"

  override def inputConstants: Map[String, AnyRef] = Map("aggregateFunction" -> aggregateFunction,
    "attributeName" -> attributePath,
    "objectType" -> objectType,
    "xpathConstraint" -> xpathConstraint
  )

  override def execute(microflow: Microflow): Result = {
    val core = component.core
    val context: IContext = microflow.getContext
    // COUNT needs no attribute, so an empty path gives an empty name that the COUNT branch never
    // uses.
    val attrName = (if (attributePath.isEmpty) "" else attr.attributeName(attributePath))

    val constraint =
      if (xpathConstraint.isEmpty) ""
      else LanguageParserUtil.resolveMxPathConstraintVariables(context, new MicroflowScopeVariableLookup(microflow.getScope), xpathConstraint)

    // With objectType Sales.Order and a resolved constraint [Total > 10] this gives
    // //Sales.Order[Total > 10]; an empty constraint leaves just //Sales.Order.
    val query = "//%s%s".format(objectType, constraint)

    // Every function but COUNT adds the attribute step, e.g. sum(//Sales.Order[Total > 10]/Total).
    val aggregateQuery = aggregateFunction match {
      case ModelAggregateFunctionEnum.COUNT => "count(%s)".format(query)
      case ModelAggregateFunctionEnum.MAXIMUM => "max(%s/%s)".format(query, attrName)
      case ModelAggregateFunctionEnum.MINIMUM => "min(%s/%s)".format(query, attrName)
      case ModelAggregateFunctionEnum.AVERAGE => "avg(%s/%s)".format(query, attrName)
      case ModelAggregateFunctionEnum.SUM => "sum(%s/%s)".format(query, attrName)
      case _ => throw new DravivoRuntimeException(aggregateFunction.toString + " shouldn't be used in in AggregateUsingDatabaseAction")
    }

    // COUNT always returns a long and AVERAGE always returns a decimal, even over an integer
    // attribute; max, min and sum follow the attribute's own primitive type.
    val value: DravivoValue = aggregateFunction match {
      case ModelAggregateFunctionEnum.COUNT =>
        LongValue(core.retrieveXPathQueryAggregate(context, aggregateQuery))
      case ModelAggregateFunctionEnum.AVERAGE =>
        DecimalValue(core.retrieveXPathQueryAggregateDecimal(context, aggregateQuery))
      case _ =>
        core.getMetaPrimitive(attributePath).getType match {
          case PrimitiveType.Decimal =>
            DecimalValue(core.retrieveXPathQueryAggregateDecimal(context, aggregateQuery))
          case PrimitiveType.Integer | PrimitiveType.Long | PrimitiveType.AutoNumber =>
            LongValue(core.retrieveXPathQueryAggregate(context, aggregateQuery))
          case tpe => throw new DravivoRuntimeException(s"Unsupported attribute type '$tpe' for aggregate function '$aggregateFunction'")
        }
    }

    new Result(value)
  }
}

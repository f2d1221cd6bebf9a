/*
 * Two microflow actions fetch objects and wrap them as a single-object value or a list value in
 * the result. `RetrieveFromCacheAction` follows an association from an object held in a scope
 * variable. `RetrieveByXPathAction` builds an XPath query from the return type's object type plus
 * a constraint whose variable tokens are resolved against the scope. In the cache action the
 * return type's list flag picks the wrapper, while in the XPath action `singleObject` picks it.
 * Both report their settings through `inputConstants` and the variables they read through
 * `inputVariableNames`.
 */
package com.dravivo.modules.microflowengine.actions.mxobject

import java.util.{Map => JMap}

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value._
import com.dravivo.languages.LanguageParserUtil._
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.actions.MicroflowAction.referencedVariables
import com.dravivo.modules.microflowengine.actions.MicroflowScopeVariableLookup
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.modules.microflowengine.{Limitable, OffsetAmountUtil}
import com.dravivo.systemwideinterfaces.core.IDataType

class RetrieveFromCacheAction(component: LocalComponent,
                              returnType: IDataType,
                              override val outputVariableName: Option[String],
                              variableName: String,
                              associationName: String)
    extends MicroflowAction {

  override def name = "RetrieveFromCache"

  override def inputVariableNames = Set(variableName)

  /**
   * `fromCache` is `true` here and `false` in `RetrieveByXPathAction`, so the two actions can be
   * told apart by their constants.
   */
  override def inputConstants: Map[String, AnyRef] = Map(
    "fromCache" -> Boolean.box(true),
    "returnType" -> this.returnType,
    "associationName" -> this.associationName
  )

  override def execute(microflow: Microflow) = {
    val mxValue = {
      val mxObjectOpt = microflow.getScope
        .getVariable(variableName)
        .flatMap(DravivoValue.toObject)
      mxObjectOpt match {
        case Some(mxObject) =>
          val mxObjects = component.core.retrieveByPath(
            microflow.getContext,
            mxObject,
            associationName
          )
          // A non-list return type keeps only the first associated object: three objects yield the
          // one at index 0, and none yields an empty value.
          if (returnType.isList)
            ListValue(mxObjects)
          else {
            if (mxObjects.isEmpty) DravivoValue.empty
            else
              ObjectValue(mxObjects.get(0))
          }
        // A missing variable, or one DravivoValue.toObject cannot convert, gives an empty result
        // instead of an error.
        case None =>
          if (returnType.isList) ListValue.empty
          else DravivoValue.empty
      }
    }
    new Result(mxValue)
  }
}
class RetrieveByXPathAction(component: LocalComponent,
                            singleObject: java.lang.Boolean,
                            xpathConstraint: String,
                            sort: JMap[String, String],
                            returnType: IDataType,
                            override val outputVariableName: Option[String],
                            limitExpr: Option[MxExpressionImpl],
                            offsetExpr: Option[MxExpressionImpl])
    extends MicroflowAction
    with Limitable {

  /**
   * The variables referenced by the limit and offset expressions are gathered once at
   * construction. Variables used inside the XPath constraint are not part of `inputVariableNames`;
   * they are resolved only when the action runs.
   */
  private val limitVariables = referencedVariables(limitExpr)
  private val offsetVariables = referencedVariables(offsetExpr)

  override def name = "RetrieveByXPath"

  override def inputVariableNames = limitVariables ++ offsetVariables

  override def inputConstants: Map[String, AnyRef] = Map(
    "fromCache" -> Boolean.box(false),
    "returnType" -> this.returnType,
    "xpathConstraint" -> this.xpathConstraint,
    "sort" -> this.sort,
    "singleObject" -> this.singleObject,
    "limitExpression" -> limitExpr.orNull,
    "offsetExpression" -> offsetExpr.orNull
  )

  override def execute(microflow: Microflow) = {
    val context = microflow.getContext
    val scope = microflow.getScope

    // Evaluates the expression as a number, warning when it does not fit in an Int
    def evalAsInt(expr: Option[MxExpressionImpl], name: String): Option[Int] =
      expr
        .map { exprImpl =>
          val mxValue = exprImpl.evaluate(context, microflow.getScope.getVariables)
          // The warning does not stop evaluation, and a result that is not a number is dropped by
          // the `collect` that follows, which gives `None`.
          OffsetAmountUtil.warnIfCannotFitInInt(component.core, "Core", name, mxValue)
          mxValue
        }
        .collect { case NumberValue(v) => v.intValue }

    // Replace any variable tokens in the XPath with variable values
    val resolvedXPath = if (xpathConstraint.isEmpty) ""
    else
      resolveMxPathConstraintVariables(
        context,
        new MicroflowScopeVariableLookup(scope),
        xpathConstraint
      )
    // For object type `Mod.Item` and constraint `[Price > 5]` the query is `//Mod.Item[Price >
    // 5]`, and an empty constraint gives just `//Mod.Item`.
    val query = "//%s%s".format(returnType.getObjectType, resolvedXPath)
    val mxValue =
      if (singleObject) {
        val mxObjects =
          // The single-object branch requests at most one object with offset -1 and never
          // evaluates the limit or offset expressions.
          component.core.retrieveXPathQuery(context, query, 1, -1, sort, 0)
        if (mxObjects.isEmpty) DravivoValue.empty
        else ObjectValue(mxObjects.get(0))
      } else {
        // A missing expression, or one that does not evaluate to a number, falls back to -1, the
        // same value the single-object branch passes as its offset.
        val limit = evalAsInt(limitExpr, "Limit")
          .getOrElse(-1)
        val offset = evalAsInt(offsetExpr, "Offset")
          .getOrElse(-1)
        ListValue(component.core.retrieveXPathQuery(context, query, limit, offset, sort, 0))
      }
    new Result(mxValue)
  }
}

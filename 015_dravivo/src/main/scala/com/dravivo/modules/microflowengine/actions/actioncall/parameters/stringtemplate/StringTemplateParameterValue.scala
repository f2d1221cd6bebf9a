/*
 * Builds the string-template argument for a Java action call. At construction, each typed template
 * argument of the model value is parsed into an optional expression paired with its parameter
 * type. On each getValue call, those expressions are evaluated against the current scope and
 * bundled with the template text. The parsed expressions also give the variable names the
 * parameter depends on.
 */
package com.dravivo.modules.microflowengine.actions.actioncall.parameters.stringtemplate

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.JavaActionParameterValue
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.stringtemplate.StringTemplateParameterValue.ExpressionAndType
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.javaactions.parameters.{IStringTemplate, TemplateParameterType}

object StringTemplateParameterValue {
  /**
   * Pairs a parsed expression, which is None when the model expression is empty, with the template
   * parameter type it feeds.
   */
  case class ExpressionAndType(mxExpression: Option[MxExpressionImpl], parameterType: TemplateParameterType)
}

class StringTemplateParameterValue(component: LocalComponent, value: ModelStringTemplateParameterValue)
  extends JavaActionParameterValue {

  override def getValue(context: IContext, scopeVariables: Map[String, DravivoValue]): Either[IStringTemplate, DravivoValue] = {
    val parameters = convertModelArgumentsToTypedTemplateParameters(context, scopeVariables)
    // Returned as Left because the action receives a template object, not a plain DravivoValue.
    Left(new StringTemplate(value.typedTemplate.text, parameters))
  }

  /**
   * Keeps argument order, so the n-th parameter comes from the n-th model argument; an absent
   * expression is passed on as null.
   */
  private def convertModelArgumentsToTypedTemplateParameters(context: IContext,
                                                             scopeVariables: Map[String, DravivoValue]): Seq[TemplateParameter] = {
    parameterExpressionsAndTypes.map { expressionAndType =>
      val value = MicroflowUtil.translateMicroflowExpressionToEvaluatedValue(context, scopeVariables, expressionAndType.mxExpression.orNull)
      val parameterType = expressionAndType.parameterType
      new TemplateParameter(value, parameterType)
    }
  }

  /**
   * Evaluated once while the object is constructed, so an unsupported argument kind fails
   * construction rather than a later call; the parameter type is looked up by the model type's
   * enum name.
   */
  private val parameterExpressionsAndTypes: IndexedSeq[ExpressionAndType] = value.typedTemplate.arguments map {
    case modelArgument: ModelPrimitiveTypedTemplateArgument =>
      ExpressionAndType(parseExpression(modelArgument.expression),
        TemplateParameterType.valueOf(modelArgument.`type`.name()))
    case otherArgument =>
      throw new DravivoRuntimeException(s"Unsupported model typed template argument type '${otherArgument.getClass.getName}'.")
  }

  /**
   * Only the exact empty string yields None; any other text, blank text included, goes to the
   * parser.
   */
  def parseExpression(expressionString: String): Option[MxExpressionImpl] ={
    if (expressionString == "") return None
    Some(LanguageParserUtil.parseMxExpression(this.component, expressionString))
  }

  /**
   * Empty expressions contribute no names.
   */
  override def referencedVariables: Seq[String] = parameterExpressionsAndTypes.flatMap(_.mxExpression).flatMap(_.referencedVariables)
}

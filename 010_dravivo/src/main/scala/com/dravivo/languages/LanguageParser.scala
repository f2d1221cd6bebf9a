/*
 * Turns expression text into an MxExpression tree by handing it to MxExpressionASTBuilder together
 * with a Lookup and a factory for evaluation contexts. The component overload supplies both:
 * ComponentLookup answers constants, enumerations and the decimal math context, and
 * ComponentEvaluationContext wraps each IContext to answer rounding, locale, date formats, tokens,
 * translations and path retrieval from the same component. Callers with their own Lookup can use
 * the three-argument overload instead. Variable resolution in MxPath constraints is forwarded to
 * MxPathASTBuilder.
 */
package com.dravivo.languages

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.Tokens
import com.dravivo.basis.value._
import com.dravivo.languages.ExpressionParser.Lookup
import com.dravivo.languages.expressions.EvaluationContext
import com.dravivo.languages.mxexpressions.{
  MxExpression,
  MxExpressionASTBuilder
}
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.modelstorage.MxDateFormat
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration

import java.math.{MathContext, RoundingMode}
import java.text.{DateFormat, SimpleDateFormat}
import java.util.Locale
import scala.jdk.CollectionConverters._

trait LanguageParser {
  def parseMxExpression(expression: String): MxExpression
}

object LanguageParser {

  type VariableLookup = LanguageParserUtil.VariableLookup

  private case class ComponentLookup(component: LocalComponent)
      extends ExpressionParser.Lookup {
    /**
     * Read once when the lookup is built, whereas ComponentEvaluationContext reads the same
     * setting again on every call, so a later settings change reaches only the evaluation context.
     */
    override val mathContext: MathContext = component.projectStore.getProjectSettings.getModelSettings.getDecimalMathContext

    override def getConstant(name: String): DravivoValue = {
      DravivoValue(component.configuration.getConstantValue(name))
    }

    override def getEnumeration(name: String): IMetaEnumeration = {
      component.schemeManager.getEnumeration(name)
    }
  }

  private case class ComponentEvaluationContext(
      component: LocalComponent,
      getContext: IContext)
      extends EvaluationContext {

    override def mathContext: MathContext =
      component.projectStore.getProjectSettings.getModelSettings.getDecimalMathContext
    override def roundingMode: RoundingMode =
      component.projectStore.getProjectSettings.getModelSettings.getDecimalRoundingMode

    /**
     * The pattern is chosen by the code of the user's language for this context and by the
     * requested format.
     */
    override def customDateFormat(
        format: MxDateFormat): Option[DateFormat] = {
      val language =
        component.userManager.getLanguage(getContext)
      val pattern = component.projectStore.getCustomDateFormatPattern(
        language.getCode,
        format,
        "")
      // With "" passed as the default, an empty pattern yields None; a non-empty one is built with
      // this context's locale.
      if (pattern.isEmpty) {
        None
      } else {
        Some(new SimpleDateFormat(pattern, locale))
      }
    }

    override def getToken(name: String): DravivoValue = {
      // The context is cast to Context, so an IContext of any other class fails here with a
      // ClassCastException.
      DravivoValue(
        Tokens.resolveTokens(component,
                             getContext.asInstanceOf[Context],
                             name).value)
    }
    override def locale: Locale =
      component.i18nModule.retrieveLocale(getContext)
    override def internationalize(value: String): String =
      component.i18nModule.getInternationalizedString(getContext, value)

    override def retrieveByPath(mxObject: IDravivoObject,
                                path: String,
                                entity: String): List[IDravivoObject] = {
      // The Java list from the core is copied into an immutable Scala List.
      component.core
        .retrieveByPath(getContext, mxObject, path, entity, false)
        .asScala
        .toList
    }
  }

  /**
    * Parses the given expression according to dravivo language rules.
    */
  def parseMxExpression(component: LocalComponent,
                        expression: String): MxExpression = {
    // The lambda is not run here; the builder calls it with an IContext whenever it needs an
    // evaluation context.
    parseMxExpression(ComponentLookup(component),
                      context => ComponentEvaluationContext(component, context),
                      expression)
  }

  def parseMxExpression(lookup: Lookup,
                        createContext: IContext => EvaluationContext,
                        expression: String): MxExpression = {
    MxExpressionASTBuilder.buildMxExpressionAST(expression,
                                                lookup,
                                                createContext)
  }

  /**
   * Returns the constraint text with its variables replaced by values found through the given
   * lookup.
   */
  def resolveMxPathConstraintVariables(context: Context,
                                       variableLookup: VariableLookup,
                                       xpathConstraint: String): String = {
    MxPathASTBuilder.resolveVariables(context, variableLookup, xpathConstraint)
  }
}

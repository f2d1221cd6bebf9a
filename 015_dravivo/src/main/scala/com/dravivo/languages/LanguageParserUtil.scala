/*
 * Builds parsed expressions and resolves path-constraint variables for a component. The component
 * overload wraps the component in two adapters: one resolves constants, enumerations and decimal
 * precision while parsing. The other is created per user context when an expression is evaluated.
 * That evaluation adapter reads tokens, locale, translations, date formats and related objects
 * from that component's modules.
 */
package com.dravivo.languages

import java.math.{MathContext, RoundingMode}
import java.text.{DateFormat, DecimalFormatSymbols, SimpleDateFormat}
import java.util.Locale

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.Tokens
import com.dravivo.basis.value.DravivoValue
import com.dravivo.languages.ExpressionParser.Lookup
import com.dravivo.languages.expressions.EvaluationContext
import com.dravivo.languages.mxexpressions.{MxExpressionASTBuilder, MxExpressionImpl}
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.modelstorage.MxDateFormat
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

object LanguageParserUtil {

  /**
   * Returns None when the name has no value, so callers can tell an unknown variable apart from a
   * present one.
   */
  trait VariableLookup {
    def getVariable(name: String): Option[DravivoValue]
  }

  /**
   * The context factory captures the component, so every evaluation context is built from the same
   * component's settings.
   */
  def parseMxExpression(component: LocalComponent, expression: String): MxExpressionImpl =
    parseMxExpression(new ComponentLookup(component), context => new ComponentEvaluationContext(component, context), expression)

  def parseMxExpression(lookup: Lookup, createContext: IContext=>EvaluationContext, expression: String): MxExpressionImpl =
    MxExpressionASTBuilder.buildMxExpressionAST(expression, lookup, createContext)

  /**
   * The context must be a Context instance, because the downcast throws ClassCastException for any
   * other IContext.
   */
  def resolveMxPathConstraintVariables(context: IContext, variableLookup: VariableLookup, xpathConstraint :String):String = {
    MxPathASTBuilder.resolveVariables(context.asInstanceOf[Context], variableLookup, xpathConstraint)
  }

  // Resolves constants and enumerations from the component's configuration and schema.
  private case class ComponentLookup(component: LocalComponent) extends Lookup {
    /**
     * A val, so the project's decimal math context is read once when the lookup is built, not on
     * every use.
     */
    override val mathContext: MathContext = component.projectStore.getProjectSettings.modelSettings().decimalMathContext()

    override def getConstant(name: String): DravivoValue = DravivoValue(component.configuration.getConstantValue(name))

    override def getEnumeration(name: String): IMetaEnumeration = component.schemeManager.getEnumeration(name)
  }

  // Evaluates expressions against the component's settings for the given user context.
  private case class ComponentEvaluationContext(component: LocalComponent, getContext: IContext) extends EvaluationContext {
    /**
     * Unlike the lookup's val, these are defs, so each evaluation reads the project's current
     * decimal settings.
     */
    override def mathContext: MathContext = component.projectStore.getProjectSettings.modelSettings().decimalMathContext()
    override def roundingMode: RoundingMode = component.projectStore.getProjectSettings.modelSettings().decimalRoundingMode()
    /**
     * The pattern comes from the user's language code; an empty pattern yields None instead of a
     * formatter.
     */
    override def customDateFormat(format: MxDateFormat): Option[DateFormat] = {
      val language = component.userManager.getLanguage(getContext)
      val dateFormat = component.projectStore.getCustomDateFormatPattern(language.getCode,format,"")
      if (dateFormat.isEmpty) {
        None
      } else {
        Some(new SimpleDateFormat(dateFormat, locale))
      }
    }

    /**
     * Same downcast rule as above; only the resolved token's value is wrapped.
     */
    override def getToken(name: String): DravivoValue = DravivoValue(Tokens.resolveTokens(component, getContext.asInstanceOf[Context], name).value)
    override def locale: Locale = component.i18nModule.retrieveLocale(getContext)
    override def internationalize(value: String): String = component.i18nModule.getInternationalizedString(getContext,value);

    override def retrieveByPath(mxObject: IDravivoObject, path: String, entity: String): List[IDravivoObject] =
      // Converts the Java result list into an immutable Scala List.
      component.core.retrieveByPath(getContext, mxObject, path, entity, false).asScala.toList

    override def getDecimalFormatSymbols(locale: Locale): DecimalFormatSymbols = component.i18nModule.getDecimalFormatSymbols(locale)
  }
}

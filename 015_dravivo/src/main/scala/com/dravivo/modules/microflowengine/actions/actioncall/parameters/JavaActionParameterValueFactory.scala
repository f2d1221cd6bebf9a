/*
 * Builds the runtime form of a model's code-action parameter value. String-template models become
 * StringTemplateParameterValue. Expression models are parsed here and wrapped in
 * MicroflowExpressionBasedParameterValue. Any other subtype fails at creation, and the message
 * names its class.
 */
package com.dravivo.modules.microflowengine.actions.actioncall.parameters

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.actions.actioncall.parameters.stringtemplate.StringTemplateParameterValue
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

object JavaActionParameterValueFactory {
  def create(component: LocalComponent, parameterValueModel: ModelCodeActionParameterValue): JavaActionParameterValue = {
    parameterValueModel match {
      case s: ModelStringTemplateParameterValue => new StringTemplateParameterValue(component, s)
      case e: ModelExpressionBasedCodeActionParameterValue => {
        // The expression text is parsed once, when the value is created, so later getValue calls
        // reuse the parsed expression.
        val expression = LanguageParserUtil.parseMxExpression(component, e.valueExpression)
        new MicroflowExpressionBasedParameterValue(expression)
      }
      case u => throw new DravivoRuntimeException(s"Unsupported model java action parameter value type '${u.getClass.getName}'.")
    }
  }
}

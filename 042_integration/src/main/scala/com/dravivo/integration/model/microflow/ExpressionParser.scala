/*
 * Binds expression parsing to one component; each call parses anew, and nothing is cached here.
 */
package com.dravivo.integration.model.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.languages.mxexpressions.MxExpressionImpl

/** Parses expression strings against the component's model. */
class ExpressionParser(component: LocalComponent) {
  def parse(expression: String): MxExpressionImpl = LanguageParserUtil.parseMxExpression(component, expression)
}

/*
 * OSGi component providing LanguageParser; it parses Mx expressions against the runtime's main
 * component by delegating to LanguageParserUtil, with the MxRuntime reference injected at
 * activation.
 */
package com.dravivo.languages

import com.dravivo.basis.component.MxRuntime
import com.dravivo.languages.mxexpressions.MxExpression
import org.osgi.service.component.annotations.{Activate, Component, Reference}

@Component(service = Array(classOf[LanguageParser]))
class LanguageParserImpl @Activate()(
  @Reference runtime: MxRuntime
) extends LanguageParser {

  def parseMxExpression(expression: String): MxExpression =
    LanguageParserUtil.parseMxExpression(runtime.getMainComponent, expression)
}

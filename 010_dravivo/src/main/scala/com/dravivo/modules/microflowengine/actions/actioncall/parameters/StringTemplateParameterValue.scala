/*
 * Turns a string template into a parameter value for a Java action call. The template's
 * expressions are built once, when the object is constructed, and then evaluated against each
 * call's context and scope variables to fill in the template text.
 */
package com.dravivo.modules.microflowengine.actions.actioncall.parameters

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.model.microflows.ModelStringTemplateParameterValue
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.modules.microflowengine.MicroflowUtil

import scala.collection.JavaConverters._

class StringTemplateParameterValue(component: LocalComponent,
                                   value: ModelStringTemplateParameterValue)
    extends JavaActionParameterValue {

  private val template = value.getTemplate
  /**
   * Built once per instance from the component and template, then reused by every getValue and
   * referencedVariables call.
   */
  private val messageParameters = MicroflowUtil
    .createMicroflowExpressionsFromTemplate(component, template)
    .asScala

  override def getValue(context: Context, scopeVariables: Map[String, Object]): AnyRef = {
    val paramValues = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(
      context,
      scopeVariables.asJava,
      messageParameters.asJava)
    // The evaluated values are passed to formatMessage in the same order as messageParameters.
    MicroflowUtil.formatMessage(template.getText, paramValues)
  }

  override def referencedVariables: Seq[String] =
    // Null entries are skipped. Names used by several expressions stay duplicated, since the
    // result is not de-duplicated.
    messageParameters
      .filter(_ != null)
      .flatMap(_.referencedVariables.asScala)
}

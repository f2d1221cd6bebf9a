/*
 * A microflow action that attaches a translated validation message to one member of the object
 * held in a named scope variable. It evaluates the parameter expressions against the microflow's
 * context and scope, then looks up the message key with those values. The message is recorded on
 * the context as data validation, and the action returns an empty result.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.internal.ICore
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}

import scala.jdk.CollectionConverters._

class AddValidationFeedbackAction(core: ICore,
                                  validationVariableName: String, memberName: String,
                                  i18nMessageKey: String, params: List[MxExpressionImpl]) extends MicroflowAction {

  override def name = "AddValidationFeedback"
  override def inputConstants: Map[String, AnyRef] = Map("memberName" -> memberName, "message" -> i18nMessageKey, "parameters" -> params)
  /**
   * Inputs are every variable that the parameter expressions reference, plus the validation
   * variable itself.
   */
  override def inputVariableNames = com.dravivo.modules.microflowengine.actions.MicroflowAction.referencedVariables(params) + validationVariableName

  override def execute(microflow: Microflow): Result = {

    val context = microflow.getContext
    val scopeVariables = microflow.getScope.getVariables

    // Yields null when the variable is absent or its value has no identifier.
    val validationObjectId = microflow.getScope.getVariable(validationVariableName).flatMap(value => DravivoValue.toIdentifier(value)).orNull

    val parameterValues = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(context, scopeVariables, params.asJava)
    // The evaluated values are passed to the message lookup in the same order as params.
    val message = core.getInternationalizedString(context, i18nMessageKey, parameterValues: _*)

    val dvInfo = new DataValidationInfo(validationObjectId.toLong)
    dvInfo.addErrorField(memberName, message)
    context.addDataValidation(dvInfo)

    Result.empty

  }
}

/*
 * Writes a log line from a microflow step. The logger name comes from the node expression. The
 * message is built from a message key filled with the evaluated parameter expressions. The scope's
 * latest error is attached when requested, and the action returns no value.
 */
package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.core.internal.ICore
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.logging.LogLevel
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}

class LogMessageAction(core: ICore, level: LogLevel,
                       node: MxExpressionImpl, i18nMessageKey: String, messageParams: List[MxExpressionImpl],
                       includeLatestStackTrace: java.lang.Boolean)
  extends MicroflowAction {
  import scala.jdk.CollectionConverters._

  override def name = "LogMessage"

  override def inputConstants: Map[String, Object] =
    Map[String, Object](
      "level" -> level,
      "node" -> node,
      "message" -> i18nMessageKey,
      "parameters" -> messageParams,
      "includeLatestStackTrace" -> includeLatestStackTrace
    )

  /**
   * Null parameter expressions are skipped, while the node expression is always read.
   */
  override def inputVariableNames = {
    (node.referencedVariables ++
      messageParams.filter(_ != null).flatMap(_.referencedVariables).toSet)
  }

  override def execute(microflow: Microflow) = {
    // The node expression must evaluate to a present String, since the Option is unwrapped with
    // get and then cast.
    val nodeValue = node.evaluate(microflow.getContext, microflow.getScope.getVariables).get.asInstanceOf[String]
    // The parameters are evaluated in list order, so their positions line up with the placeholders
    // used by formatMessage.
    val paramValues = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(
      microflow.getContext, microflow.getScope.getVariables, messageParams.asJava)
    val message = MicroflowUtil.formatMessage(i18nMessageKey, paramValues)

    // When the flag is off, or no error is recorded, null is passed and the line is logged without
    // a throwable.
    val latestError = if (includeLatestStackTrace) microflow.getScope.getLatestError.orNull else null

    core.getLogger(nodeValue).log(level, message, latestError)
    Result.empty
  }

}

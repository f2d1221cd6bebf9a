package com.dravivo.modules.microflowengine.actions.other

import com.dravivo.core.internal.ICore
import com.dravivo.languages.mxexpressions.MxExpression
import com.dravivo.logging.LogLevel
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.Microflow

class LogMessageAction(core: ICore, level: LogLevel,
                       node: MxExpression, i18nMessageKey: String, messageParams: List[MxExpression],
                       includeLatestStackTrace: java.lang.Boolean)
  extends MicroflowAction {
  import scala.collection.JavaConverters._

  override def getName = "LogMessage"

  override def getInputConstants: java.util.Map[String, Object] =
    Map[String, Object](
      "level" -> level,
      "node" -> node,
      "message" -> i18nMessageKey,
      "parameters" -> messageParams,
      "includeLatestStackTrace" -> includeLatestStackTrace
    ).asJava

  /**
   * Null entries in messageParams are skipped when collecting variables, but node itself must be
   * non-null.
   */
  override def getInputVariableNames = {
    (node.referencedVariables().asScala.toSet ++
      messageParams.filter(_ != null).flatMap(_.referencedVariables().asScala).toSet).asJava
  }

  override def execute(microflow: Microflow) = {
    // The node expression names the logger and must yield a String; any other type fails the cast.
    val nodeValue = node.evaluate(microflow.getContext, microflow.getScopeVariables()).asInstanceOf[String]
    val paramValues = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(
      microflow, messageParams.asJava)
    val message = MicroflowUtil.formatMessage(i18nMessageKey, paramValues)

    // includeLatestStackTrace is unboxed here, so it must not be null.
    val latestError = if (includeLatestStackTrace) microflow.getScope.getLatestError else null

    core.getLogger(nodeValue).log(level, message, latestError)
  }

}

/*
 * A microflow action that asks the client to close pages by adding close-caller feedback, carrying
 * a page count, to the context.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.basis.value.NumberValue
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.webui.feedback.CloseCallerFeedback
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.shared.util.MiscUtils.AnyValueOps


class ClosePageAction(numberOfPagesToCloseExpr: MxExpressionImpl) extends MicroflowAction {

  override def name = "ClosePage"

  override def execute(microflow: Microflow): Result = {

    // A missing expression closes one page. Any non-number result raises DravivoRuntimeException.
    val numberOfPagesToClose: Int = numberOfPagesToCloseExpr match {
      case null => 1
      case expr =>
        expr.evaluate(microflow.getContext, microflow.getScope.getVariables) match {
          // The count comes from intValue, so a fractional number is narrowed to an Int, for
          // example 2.7 becomes 2.
          case NumberValue(value) => value.intValue()
          case value => throw new DravivoRuntimeException("Unexpected expression value")
        }
    }

    // Only a client context receives the feedback. In any other context the count is still
    // evaluated, but nothing is added.
    microflow.getContext.asOptionOf[ClientContext].foreach(_.addFeedback(new CloseCallerFeedback(numberOfPagesToClose)))

    Result.empty

  }

}

/*
 * Opens a configured page on the client as a microflow step, and can also close a number of caller
 * pages. On execution in a ClientContext, it looks up the page, maps its location to a feedback
 * target and evaluates the parameter mappings into identifiers. It then resolves a title and adds
 * an OpenFormFeedback. If a close-count expression is set, a CloseCallerFeedback is added after
 * the open feedback, so the two are queued in that order. Outside a client context nothing
 * happens, and an empty result is returned.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.basis.value.{DravivoValue, NumberValue}
import com.dravivo.core.internal.ICore
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.microflows.MicroflowAction
import com.dravivo.modules.microflowengine.MicroflowUtil
import com.dravivo.modules.microflowengine.actions.MicroflowAction.referencedVariables
import com.dravivo.modules.microflowengine.microflow.{Microflow, Result}
import com.dravivo.shared.util.MiscUtils._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IFeedback.FormTarget
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.webui.WebUIException
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.feedback.{CloseCallerFeedback, OpenFormFeedback}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.model.forms.{ModelFormLocation, ModelPageSettings}
import com.dravivo.webui.requesthandling.ClientContext

import scala.jdk.CollectionConverters._

class ShowPageAction(core: ICore,
                     pageSettings: ModelPageSettings,
                     parameterMappings: Map[String, MxExpressionImpl],
                     titleOverride: Option[String],
                     titleOverrideParameters: List[MxExpressionImpl],
                     webUI: WebUI,
                     numberOfPagesToCloseExpr: Option[MxExpressionImpl])
    extends MicroflowAction {
  override def name: String = "ShowPage"

  override def inputConstants: Map[String, Object] = Map(
    "page" -> pageSettings,
  )

  /**
   * Option concatenates as zero or one element, so the inputs are the union of variables read by
   * the title parameters, the optional close-count expression and every mapping value.
   */
  override def inputVariableNames: Set[String] = referencedVariables(
    titleOverrideParameters ++ numberOfPagesToCloseExpr ++ parameterMappings.values,
  )

  override def execute(microflow: Microflow): Result = {
    microflow.getContext.asOptionOf[ClientContext].foreach(context =>
      addShowPageFeedback(context, microflow)
    )
    Result.empty
  }

  private def addShowPageFeedback(context: ClientContext, microflow: Microflow): Unit = {
    // An unknown page name throws WebUIException before any feedback is queued.
    val page = webUI.getPageByName(pageSettings.page).getOrElse(
      throw new WebUIException("No page named '" + pageSettings.page + "'")
    )
    val pagePath = ActionUtil.getPagePath(core.getConfiguration, pageSettings.page)
    // POPUP becomes a non-modal WINDOW target and MODALPOPUP becomes MODAL.
    val target = pageSettings.location match {
      case ModelFormLocation.CONTENT    => FormTarget.CONTENT
      case ModelFormLocation.POPUP      => FormTarget.WINDOW
      case ModelFormLocation.MODALPOPUP => FormTarget.MODAL
    }
    val pageParameters = getPageParameters(context, microflow)
    // without an override, fall back to the page's own title
    val pageTitle = titleOverride
      .orElse(Some(page.title.id.toString))
      .map(core.getInternationalizedString(context, _, getTitleOverrideParameterValues(microflow): _*))
    // The title is always Some, since the fallback fills an empty override, and either key is
    // resolved with the override parameters. The URL is passed only when non-null and non-empty.
    // The popup sizes are passed for every target, including CONTENT.
    context.addFeedback(
      new OpenFormFeedback(
        core,
        pagePath,
        target,
        pageParameters,
        pageTitle,
        Option(page.url).filter(_.nonEmpty),
        Some(page.popupWidth),
        Some(page.popupHeight),
        Some(page.popupResizable),
      ),
    )
    // The number is truncated with intValue. For example, 2.7 queues CloseCallerFeedback(2), while
    // 0.5 truncates to 0 and queues nothing. Zero or negative values are ignored, and a non-number
    // value throws DravivoRuntimeException.
    numberOfPagesToCloseExpr.foreach { expr =>
      expr.evaluate(microflow.getContext, microflow.getScope.getVariables) match {
        case NumberValue(v) if v.intValue() > 0 => context.addFeedback(new CloseCallerFeedback(v.intValue()))
        case _: NumberValue =>
        case _ => throw new DravivoRuntimeException("Unexpected expression value")
      }
    }
  }

  /**
   * Each mapping keeps its key, and its expression is evaluated against the current scope
   * variables. The value is then converted to an optional identifier with
   * DravivoValue.toIdentifier.
   */
  private def getPageParameters(context: ClientContext, microflow: Microflow): Map[String, Option[IDravivoIdentifier]] = {
    parameterMappings.map(m =>
      (m._1, DravivoValue.toIdentifier(m._2.evaluate(Option(context), microflow.getScope.getVariables)))
    )
  }

  /**
   * These values are computed on each call, and they are used as the arguments when the page title
   * is resolved.
   */
  private def getTitleOverrideParameterValues(microflow: Microflow): Array[Object] = {
    MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(
      microflow.getContext, microflow.getScope.getVariables,
      titleOverrideParameters.asJava,
    )
  }
}

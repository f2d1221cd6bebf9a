/*
 * Turns web UI microflow action models into runnable microflow actions, offered to the platform as
 * an OSGi MicroflowActionFactory service. `supported` lists the model classes this factory
 * handles. `create` picks a builder by the model's runtime type. On each call it fetches the WebUI
 * singleton and its runtime's main component, then hands them to private builders that turn
 * templates and expression strings into parsed expressions.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.basis.component.LocalComponent
import com.dravivo.languages.mxexpressions.MxExpressionImpl
import com.dravivo.languages.LanguageParserUtil.parseMxExpression
import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows._
import com.dravivo.modules.microflowengine.MicroflowUtil.createMicroflowExpressionsFromTemplate
import com.dravivo.systemwideinterfaces.core.IFeedback.MessageType.{ERROR, INFO, WARNING}
import com.dravivo.webui.WebUIException
import com.dravivo.webui.actions.microflow.offline.{PushToClientAction => OfflinePushToClientAction}
import com.dravivo.webui.internal.{WebUI, WebUIImpl}
import com.dravivo.webui.model.microflows._
import com.dravivo.webui.model.microflows.{ModelPushToClientAction => ModelOfflinePushToClientAction}

import org.osgi.service.component.annotations.Component

import scala.jdk.CollectionConverters._

@Component(service = Array(classOf[MicroflowActionFactory]))
class WebUIMicroflowActionFactory extends MicroflowActionFactory {

	/**
	 * Keep this set in step with the cases in create, because a class listed here with no matching
	 * case falls through to the exception.
	 */
	override def supported: Set[Class[_ <: ModelMicroflowAction]] = Set(
		classOf[ModelShowMessageAction],
		classOf[ModelValidationFeedbackAction],
		classOf[ModelShowPageAction],
		classOf[ModelShowHomePageAction],
		classOf[ModelCloseFormAction],
		classOf[ModelDownloadFileAction],
		classOf[ModelOfflinePushToClientAction]
	)

	/**
	 * Reads the WebUI singleton and main component on every call, so the web UI runtime must be
	 * running before any action is created.
	 */
	override def create(modelAction: ModelMicroflowAction): MicroflowAction = {
		val webUI = WebUIImpl.getInstance
		val component = webUI.getRuntime.getMainComponent
		modelAction match {
			case sendTextMessageAction: ModelShowMessageAction => createSendTextMessageAction(component, sendTextMessageAction)
			case validationFeedbackAction: ModelValidationFeedbackAction => createAddValidationFeedbackAction(component, validationFeedbackAction)
			case showPageAction: ModelShowPageAction => createShowPageAction(component, webUI, showPageAction)
			case _: ModelShowHomePageAction => new ShowHomePageAction(webUI)
			case modelClosePageAction: ModelCloseFormAction => createClosePageAction(component, modelClosePageAction)
			case modelDownloadFileAction: ModelDownloadFileAction =>
				new DownloadFileAction(modelDownloadFileAction.fileDocumentVariableName, modelDownloadFileAction.showFileInBrowser)
			case modelOfflinePushToClientAction: ModelOfflinePushToClientAction =>
				new OfflinePushToClientAction(modelOfflinePushToClientAction.dataVariableName)
			// Any model type not matched above fails here with a WebUIException that names the
			// action.
			case _ => throw new WebUIException("Unknown microflow action: " + modelAction)
		}
	}

	private def createAddValidationFeedbackAction(component: LocalComponent, validationFeedbackAction: ModelValidationFeedbackAction): AddValidationFeedbackAction = {
		// An attribute wins over an association. A qualified name like "Mod.Entity.Name" is cut
		// after its last dot to "Name", and a name with no dot stays whole because lastIndexOf
		// gives -1. With no attribute the association name is used, or null if neither is set.
		val memberName =
			validationFeedbackAction.attribute.map(
				attribute => attribute.substring(attribute.lastIndexOf(".") + 1)
			).getOrElse(validationFeedbackAction.association.orNull)
		val i18nTemplate = validationFeedbackAction.feedbackTemplate
		// Template arguments go through the utility as a Java list, and its result is turned into
		// a Scala list for the action.
		val microflowExpressions = createMicroflowExpressionsFromTemplate(component, i18nTemplate.arguments.asJava)
		new AddValidationFeedbackAction(
			component.core,
			validationFeedbackAction.objectVariableName,
			memberName,
			String.valueOf(i18nTemplate.text.id),
			microflowExpressions.asScala.toList
		)
	}

	private def createSendTextMessageAction(component: LocalComponent, sendTextMessageAction: ModelShowMessageAction): SendTextMessageAction = {
		// Maps each of the three model message types onto its IFeedback message type.
		val messageType = sendTextMessageAction.`type` match {
			case ModelShowMessageType.ERROR => ERROR
			case ModelShowMessageType.INFORMATION => INFO
			case ModelShowMessageType.WARNING => WARNING
		}
		val textTemplate = sendTextMessageAction.template
		val microflowExpressions = createMicroflowExpressionsFromTemplate(component, textTemplate.arguments.asJava)
		new SendTextMessageAction(
			component.core,
			messageType,
			String.valueOf(textTemplate.text.id),
			microflowExpressions.asScala.toList,
			sendTextMessageAction.blocking
		)
	}

	private def createShowPageAction(component: LocalComponent, webUI: WebUI, showPageAction: ModelShowPageAction): ShowPageAction = {
		// Each key is the parameter's last dotted segment with a "$" in front, so
		// "Mod.Page.Customer" becomes "$Customer". An absent or empty argument maps to null.
		val parameterMappings = showPageAction.pageSettings.parameterMappings.map { m =>
			("$" + m.parameter.substring(m.parameter.lastIndexOf('.') + 1)) -> parseExpression(component, m.argument).orNull
		}.toMap
		val titleOverride = showPageAction.pageSettings.titleOverride
		// With no title override there are no argument expressions, and the title text id passed
		// below is None.
		val titleOverrideExpressions = titleOverride
			.map(_.arguments.asJava)
			.map(createMicroflowExpressionsFromTemplate(component, _).asScala.toList)
			.getOrElse(List.empty)
		// This stays an Option for ShowPageAction, whereas ClosePageAction below receives null
		// when the count is absent or empty.
		val numberOfPagesToCloseExpr = parseExpression(component, showPageAction.numberOfPagesToClose)
		new ShowPageAction(
			component.core,
			showPageAction.pageSettings,
			parameterMappings,
			titleOverride.map(_.text.id.toString),
			titleOverrideExpressions,
			webUI,
			numberOfPagesToCloseExpr
		)
	}

	private def createClosePageAction(component: LocalComponent, modelCloseFormAction: ModelCloseFormAction): ClosePageAction = {
		val numberOfPagesToCloseExpr = parseExpression(component, modelCloseFormAction.numberOfPagesToClose).orNull
		new ClosePageAction(numberOfPagesToCloseExpr)
	}

	/**
	 * collect yields None for both None and Some(""), so an empty expression string is never
	 * handed to the parser.
	 */
	private def parseExpression(component: LocalComponent, expression: Option[String]): Option[MxExpressionImpl] = {
		expression.collect {
			case s if s.nonEmpty => parseMxExpression(component, s)
		}
	}
}

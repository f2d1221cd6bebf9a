/*
 * Turns feedback requests from custom Java actions into feedback objects queued on a web
 * ClientContext, and does nothing for any other kind of context. ProviderWirer is given this
 * instance and the provider's shared delegate map. Every open-form overload passes its arguments
 * as Options to one private addOpenFormFeedback. That method resolves the page through the WebUI
 * singleton, binds the page's single parameter to the current identifier, and uses the page's
 * internationalized title when no title is given.
 */
package com.dravivo.webui.internal

import java.util
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.conf.Configuration
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IFeedback.{FormTarget, MessageType}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import com.dravivo.util.ProviderWirer
import com.dravivo.webui.feedback._
import com.dravivo.webui.internal.component.{CustomJavaActionDelegate, CustomJavaActionDelegateProvider}
import com.dravivo.webui.requesthandling.ClientContext
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.jdk.CollectionConverters._

/**
 * Activated immediately rather than on first use; the event.topics property names the topic this
 * component is registered for.
 */
@Component(immediate = true, property = Array("event.topics:String=com/dravivo/events/model/loaded"))
class CustomJavaActionDelegateImpl @Activate() (
  @Reference override val configuration: Configuration
)
  extends CustomJavaActionDelegate
  with ProviderWirer[com.dravivo.webui.internal.component.CustomJavaActionDelegate] {

  /**
   * ProviderWirer receives this instance as component and the provider's shared ConcurrentHashMap
   * as xasComponentMap, both fixed at construction.
   */
  override val component: CustomJavaActionDelegate = this
  override val xasComponentMap: ConcurrentHashMap[String, CustomJavaActionDelegate] = CustomJavaActionDelegateProvider.customJavaActionDelegates
  /**
   * Fetched once at construction; every open-form lookup and title translation goes through this
   * instance.
   */
  val webUI: WebUI = WebUIImpl.getInstance

  @deprecated
  override def addTextMessageFeedback(context: IContext, messageType: MessageType, message: String, blocking: Boolean): Unit = {
    // Each feedback method follows this pattern: only a ClientContext can hold feedback, so any
    // other context is silently ignored.
    context match {
      case c: ClientContext =>
        val textMessageFeedback = new TextMessageFeedback
        textMessageFeedback.setMessageType(messageType)
        textMessageFeedback.setMessageContent(message)
        textMessageFeedback.setBlocking(blocking)
        c.addFeedback(textMessageFeedback)
      case _ => // no op
    }
  }

  @deprecated
  override def addRefreshObjectFeedback(context: IContext, id: IDravivoIdentifier): Unit = {
    context match {
      case c: ClientContext =>
        val refreshObjectFeedback = new RefreshObjectFeedback(id)
        c.addFeedback(refreshObjectFeedback)
      case _ => // no op
    }
  }

  @deprecated
  override def addRefreshObjectListFeedback(context: IContext, ids: util.List[IDravivoIdentifier]): Unit = {
    context match {
      case c: ClientContext =>
        // asScala.toList copies the elements when the call is made, so later changes to ids are
        // not seen by the feedback.
        val refreshObjectListFeedback = new RefreshObjectListFeedback(ids.asScala.toList)
        c.addFeedback(refreshObjectListFeedback)
      case _ => // no op
    }
  }

  @deprecated
  override def addRefreshClass(context: IContext, objectClass: String): Unit = {
    context match {
      case c: ClientContext =>
        val refreshClassFeedback = new RefreshClassFeedback
        refreshClassFeedback.setObjectClass(objectClass)
        c.addFeedback(refreshClassFeedback)
      case _ => // no op
    }
  }

  @deprecated
  def addOpenFormFeedback(context: IContext, formName: String, target: FormTarget): Unit = {
    addOpenFormFeedback(context, formName, target, None, None, None, None, None)
  }

  @deprecated
  override def addOpenFormFeedback(context: IContext, formName: String, target: FormTarget,
                                   currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): Unit = {
    // Option maps a null identifier to None; the constraints list plays no part in the resulting
    // feedback.
    addOpenFormFeedback(context, formName, target, Option(currentIdentifier), None, None, None, None)
  }

  @deprecated
  def addOpenFormFeedback(context: IContext, formName: String, title: String, target: FormTarget): Unit = {
    addOpenFormFeedback(context, formName, target, None, Some(title), None, None, None)
  }

  @deprecated
  override def addOpenFormFeedback(context: IContext, formName: String, title: String, target: FormTarget,
                                   currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): Unit = {
    addOpenFormFeedback(context, formName, target, Option(currentIdentifier), Some(title), None, None, None)
  }

  @deprecated
  def addOpenFormFeedback(context: IContext, formName: String, title: String, target: FormTarget, isResizable: Boolean, width: Int, height: Int): Unit = {
    // The arguments are reordered to match the private signature: width, height, then isResizable.
    addOpenFormFeedback(context, formName, target, None, Some(title), Some(width), Some(height), Some(isResizable))
  }

  @deprecated
  def addOpenFormFeedback(context: IContext, formName: String, target: FormTarget, isResizable: Boolean, width: Int, height: Int): Unit = {
    addOpenFormFeedback(context, formName, target, None, None, Some(width), Some(height), Some(isResizable))
  }

  @deprecated
  override def addOpenFormFeedback(context: IContext, formName: String, target: FormTarget, isResizable: Boolean, width: Int, height: Int, currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): Unit = {
    addOpenFormFeedback(context, formName, target, Option(currentIdentifier), None, Some(width), Some(height), Some(isResizable))
  }

  @deprecated
  override def addOpenFormFeedback(context: IContext, formName: String, title: String, target: FormTarget,
                                   isResizable: Boolean, width: Int, height: Int, currentIdentifier: IDravivoIdentifier,
                                   constraints: util.List[IDravivoIdentifier]): Unit = {
    addOpenFormFeedback(context, formName, target, Option(currentIdentifier), Some(title), Some(width), Some(height), Some(isResizable))
  }

  /**
   * Requests are dropped unless the context is a ClientContext. Otherwise a missing page, or a
   * page with more than one parameter, throws DravivoRuntimeException before any feedback is
   * queued.
   */
  private def addOpenFormFeedback(context: IContext, formPath: String, target: FormTarget, currentIdentifier: Option[IDravivoIdentifier],
                                  title: Option[String], width: Option[Int], height: Option[Int], isResizable: Option[Boolean]): Unit = {
    context match {
      case c: ClientContext =>
        // The page name is taken from formPath, which itself is passed on unchanged. For example,
        // "forms/orders/Edit.form" is cut at the first dot to "forms/orders/Edit", and its slashes
        // and backslashes become dots, giving "forms.orders.Edit".
        val formName = formPath.split('.')(0).replaceAll("[\\\\/]",".")
        val page = webUI.getPageByName(formName)
          .getOrElse(throw new DravivoRuntimeException(s"Cannot open form '$formName' as it does not exist"))

        // A page with zero parameters passes and yields an empty map.
        if (page.parameters.size > 1) throw new DravivoRuntimeException(s"Cannot open form '$formName' as it has multiple parameters")
        // A parameter named "order" becomes the key "$order", mapped to the identifier Option,
        // which may be None.
        val formParameters = page.parameters.map(p => s"$$${p.name}" -> currentIdentifier).toMap

        val core = webUI.getRuntime.getMainComponent.core
        // The title is translated even when the caller supplies one, because it serves as the
        // fallback.
        val pageTitle = core.getInternationalizedString(c, page.title.id.toString)
        // An empty page URL becomes None.
        val pageUrl = Some(page.url).filter(_.nonEmpty)

        // The core passed here comes from the session's component, not from the runtime main
        // component used for the title.
        val openFormFeedback = new OpenFormFeedback(c.getSession.getComponent.core, formPath,
          target, formParameters, title.orElse(Some(pageTitle)), pageUrl, width, height, isResizable)
        c.addFeedback(openFormFeedback)
      case _ => // no op
    }
  }

  @deprecated
  override def addLoginFeedback(context: IContext): Unit = {
    context match {
      case c: ClientContext =>
        c.addFeedback(new LoginFeedback)
      case _ => // no op
    }
  }

  override def addLogoutFeedback(context: IContext): Unit = {
    context match {
      case c: ClientContext =>
        c.addFeedback(new LogoutFeedback)
      case _ => // no op
    }
  }

  @deprecated
  override def addCloseCallerFeedback(context: IContext): Unit = {
    context match {
      case c: ClientContext =>
        c.addFeedback(new CloseCallerFeedback)
      case _ => // no op
    }
  }
}

/*
 * Declares the feedback a custom Java action can send to the client: messages, object, list and
 * class refreshes, opening a form, login, logout and closing the caller. Every method takes the
 * context the action runs in, which decides whether the feedback reaches a client.
 */
package com.dravivo.webui.internal.component

import java.util

import com.dravivo.systemwideinterfaces.core.IFeedback.{FormTarget, MessageType}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

/**
 * The client feedback that custom Java actions may give; it reaches the client only through a
 * client context.
 */
trait CustomJavaActionDelegate {
  /**
   * blocking says whether the user must close the message before going on.
   */
  def addTextMessageFeedback(context: IContext, messageType: MessageType, message: String, blocking: Boolean): Unit
  def addRefreshObjectFeedback(context: IContext, id: IDravivoIdentifier): Unit
  def addRefreshObjectListFeedback(context: IContext, ids: util.List[IDravivoIdentifier]): Unit
  def addRefreshClass(context: IContext, objectClass: String): Unit
  /**
   * The four overloads differ only in whether a title, and whether resizability, width and height,
   * are passed.
   */
  def addOpenFormFeedback(context: IContext, formName: String, target: FormTarget,
                          currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): Unit
  def addOpenFormFeedback(context: IContext, formName: String, title: String, target: FormTarget,
                          currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): Unit
  def addOpenFormFeedback(context: IContext, formName: String, target: FormTarget, isResizable: Boolean, width: Int, height: Int,
                          currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): Unit
  def addOpenFormFeedback(context: IContext, formName: String, title: String, target: FormTarget, isResizable: Boolean, width: Int,
                          height: Int, currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): Unit
  /**
   * Login, logout and close caller carry no parameters beyond the context.
   */
  def addLoginFeedback(context: IContext): Unit
  def addLogoutFeedback(context: IContext): Unit
  def addCloseCallerFeedback(context: IContext): Unit
}

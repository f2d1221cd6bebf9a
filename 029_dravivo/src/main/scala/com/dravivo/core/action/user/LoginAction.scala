package com.dravivo.core.action.user

import com.dravivo.core.actionmanagement.internal.ActionHandler
import com.dravivo.systemwideinterfaces.core.{IContext, ISession, UserAction}
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/**
 * Logs a user in with the params (userName, password, sessionManager, currentSessionId, request);
 * the runtime's login handler does the work.
 */
class LoginAction(context: IContext, params: java.util.Map[String, _]) extends UserAction[ISession](context) {
  private val handler = ActionHandler.factory.createLoginActionHandler(
    params.asScala.toMap.map { case (k, v) => k -> v.asInstanceOf[AnyRef] })

  setMetaInfo(new JSONObject().put("type", "LoginAction").put("user", params.get("userName")))

  @throws[Exception]
  override def executeAction(): ISession = handler.executeAction()
}

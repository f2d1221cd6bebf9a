/*
 * Decides whether the current session may run a model microflow and turns a JSON parameter object
 * into typed values for it. isAuthorized and isAccessible share one role test: a sudo context
 * always passes, and any other context passes when any resolved allowed role is among the
 * session's role names. On denial, isAuthorized logs a warning and throws a security
 * UserException, except for anonymous users when guest login is enabled, who just get false.
 * isAccessible never throws and also returns false when no microflow has that name.
 * parseParameters builds specs from the core's declared inputs and hands the parsing to QueryUtil.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.DravivoValue
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.systemwideinterfaces.core.{IContext, UserException}
import org.json.JSONObject
import com.dravivo.util.roles.RolesUtil
import com.dravivo.webui.actions.client.QueryUtil.ParameterSpec
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext

object ExecuteMicroflowUtil {
  /**
   * The action is allowed (by session user role).
   */
  def isAuthorized(webUI: WebUI, context: IContext, microflow: ModelMicroflow): Boolean = {
    if (microflowIsAllowed(webUI, context, microflow)) {
      true
    }  else {
      // A denied anonymous guest gets false with no warning or exception, which leaves the
      // response to the caller.
      if (webUI.getRuntime.getMainComponent.core().getConfiguration.getEnableGuestLogin && context.getSession().getUser(context).isAnonymous) {
        false
      }  else {
        webUI.getLogger.warn(errorWithUserAndMicroflow(context, microflow, "but does not have the required permissions"))
        throw new UserException(UserException.ExceptionCategory.Security, s"Executing action failed for security reasons: ${microflow.name}")
      }
    }
  }

  /**
   * True if trying to execute the microflow will not immediately fail because of session permissions
   */
  def isAccessible(webUI: WebUI, context: IContext, microflowName: String): Boolean = {
    webUI.getMicroflow(microflowName) match {
      case Some(microflow) => microflowIsAllowed(webUI, context, microflow)
      case None => false // no microflow at all
    }
  }

  private def microflowIsAllowed(webUI: WebUI, context: IContext, microflow: ModelMicroflow) = {
    import scala.jdk.CollectionConverters._
    // The microflow's role list is resolved through RolesUtil against the model store before it is
    // compared. For example, allowed {Admin} with session {User, Admin} passes, while session
    // {User} fails unless the context is sudo.
    val allowedRoles = RolesUtil.getActualRoles(webUI.getModelStore, microflow.allowedUserRoles.asJava)
    val sessionRoles = context.getSession.getUserRolesNames.asScala
    context.isSudo || allowedRoles.asScala.exists(sessionRoles)
  }

  private def errorWithUserAndMicroflow(context: IContext, microflow: ModelMicroflow, reason: String): String = {
    val userName = context.getSession().getUser(context).getName
    s"User '$userName' attempted to execute the microflow with action name '${microflow.name}', $reason."
  }

  def parseParameters(core: InternalCore, context: ClientContext, microflowName: String, params: JSONObject): Map[String, DravivoValue] = {
    import scala.jdk.CollectionConverters._
    // Each declared input becomes a spec whose type list has exactly one entry, its declared data
    // type.
    val paramSpecs = core.getInputParameters(microflowName).asScala.map {
      case (name, dataType) =>
        ParameterSpec(name, List(dataType))
    }.toSeq
    QueryUtil.parseParameters(core, context, paramSpecs, params)
  }
}

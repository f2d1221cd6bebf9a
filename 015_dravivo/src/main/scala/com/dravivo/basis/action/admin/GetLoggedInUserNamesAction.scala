/*
 * Admin action that reports the distinct, sorted names of users logged in with a non-anonymous
 * session.
 */
package com.dravivo.basis.action.admin

import com.dravivo.basis.action.admin.JSON.Object
import com.dravivo.basis.component.{InternalCore, MxRuntime}
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api.{AdminAction, AdminHandlerErrorCode, InfoAdminException}
import com.dravivo.systemwideinterfaces.core.ISession
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/** Lists the distinct names of the users that have an active, non-anonymous session. */
class GetLoggedInUserNamesAction(core: InternalCore, runtime: MxRuntime) extends AdminAction("get_logged_in_user_names") {

  override def execute(params: JSONObject): JSONObject = {
    // Compares enum order, so RUNNING and every state declared after it pass.
    if (runtime.getStatus.ordinal() < RuntimeState.RUNNING.ordinal()) {
      throw new InfoAdminException(AdminHandlerErrorCode.InvalidState)
    }
    // Duplicate sessions collapse: sessions for alice, bob, alice and an anonymous user give count
    // 2 and users [alice, bob].
    val names = core.getActiveSessions.asInstanceOf[java.util.Collection[ISession]].asScala.toSeq.filterNot(_.getUser(core.createSystemContext()).isAnonymous).map(_.getUserName).distinct.sorted
    Object("count" -> names.size, "users" -> JSON.Array(names))
  }
}

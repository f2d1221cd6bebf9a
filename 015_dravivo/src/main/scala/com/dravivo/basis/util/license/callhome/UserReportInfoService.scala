/*
 * Builds the user list for the licence call-home by querying every System.User object and mapping
 * its name, last login, status flags and user type into UserData records.
 */
package com.dravivo.basis.util.license.callhome

import com.dravivo.basis.action.Context
import com.dravivo.basis.util.license.callhome.LicenseServerProtocol.UserData
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.jdk.CollectionConverters._

/** The user data that the licence call-home reports: one entry per System.User. */
object UserReportInfoService {
  def getUserData(context: Context): List[UserData] = {
    // A null Boolean member reads as false, so an unset flag is reported as false and does not
    // fail.
    def flag(user: IDravivoObject, name: String): Boolean = Option(user.getValue[java.lang.Boolean](context, name)).exists(_.booleanValue)
    context.getSession.getComponent.core.retrieveXPathQuery(context, "//System.User").asScala.toList.map { user =>
      // userType is the empty string when the user entity has no UserType member; otherwise it is
      // the member's value turned into text.
      UserData(
        name = user.getValue[String](context, "Name"),
        lastlogin = user.getValue[java.util.Date](context, "LastLogin"),
        blocked = flag(user, "Blocked"),
        active = flag(user, "Active"),
        webserviceuser = flag(user, "WebServiceUser"),
        userType = if (user.hasMember("UserType")) String.valueOf(user.getValue[AnyRef](context, "UserType")) else ""
      )
    }
  }
}

/*
 * Looks up stored time zone objects by code and picks a Java TimeZone from the session or UTC.
 * findTimeZoneObject drops null or empty codes before calling the private query helper, so that
 * helper's require checks on the code hold on that path. The helper fills an XPath template with
 * the code and runs it against a sudo clone of the context.
 */
package com.dravivo.util.timezone

import java.util.TimeZone

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object TimeZoneUtil {

  val utcTimeZone: TimeZone = TimeZone.getTimeZone("UTC")

  private final val XPathQueryVariableName = "timeZoneCode"

  /**
   * Expands to //System.TimeZone[Code=$timeZoneCode]; the $ variable must match the name bound
   * later by setVariable.
   */
  private final val TimeZoneXPathQueryTemplate =
    "//%s[%s=$%s]".format("System.TimeZone", "Code", XPathQueryVariableName)

  @throws[DravivoRuntimeException]
  def findTimeZoneObject(context: IContext, core: ICore, timeZoneCode: String): Option[IDravivoObject] =
    // A null or empty code gives None without any query; no match throws, and several matches log
    // a warning and return the first.
    Option(timeZoneCode).withFilter(_.nonEmpty) map { timeZoneCode =>
      retrieveTimeZoneObjectsByXPath(context, core, timeZoneCode) match {
        case Nil =>
          throw new DravivoRuntimeException(s"Error while retrieving timezone object with code $timeZoneCode")

        case timeZoneObject :: Nil =>
          timeZoneObject

        case timeZoneObject :: _ =>
          core.getLogger("Core").warn(s"Found more than one timezone object with code $timeZoneCode")
          timeZoneObject
      }
    }

  def sessionTimeZoneOrUTC(context: IContext): TimeZone =
    // A null session time zone falls back to UTC.
    Option(context.getSession.getTimeZone).getOrElse(utcTimeZone)

  def timeZone(context: IContext, utc: Boolean): TimeZone =
    // With utc true the session is never consulted.
    if (utc) utcTimeZone else sessionTimeZoneOrUTC(context)

  import scala.jdk.CollectionConverters._
  private def retrieveTimeZoneObjectsByXPath(
                                              context: IContext,
                                              core: ICore,
                                              timeZoneCode: String
                                            ): List[IDravivoObject] = {
    require(context != null, "the specified context cannot be null.")
    require(core != null, "the specified core cannot be null.")
    require(
      timeZoneCode != null && timeZoneCode.nonEmpty,
      "the specified time zone code cannot be null or empty."
    )
    core
      .createXPathQuery(TimeZoneXPathQueryTemplate)
      .setVariable(XPathQueryVariableName, timeZoneCode)
      .execute(context.createSudoClone())
      .asScala
      .toList
  }

}

/*
 * Mirrors the JVM's time zone ids into System.TimeZone records keyed by their Code value. Records
 * that are missing are instantiated, and records whose description or raw offset differ are
 * overwritten. The result is written in a single commit, and an unchanged zone adds nothing to it.
 */
package com.dravivo.modelstorage.synchronization

import java.util.TimeZone

import com.dravivo.core.CoreException
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

object TimeZoneSynchronization {
  @throws[CoreException]
  private[synchronization] def synchronizeTimeZones(implicit core: ICore, context: IContext): Unit = {
    val timeZonesInDb = core.createXPathQuery("//System.TimeZone")
      .execute(context)
      .asScala.map(obj => obj.getValue[String](context, "Code") -> obj).toMap

    val toCommit = for {
      id <- TimeZone.getAvailableIDs.toSeq
      slashIndex = id.indexOf('/')
      // Ids without a slash are skipped, and so are areas Etc and SystemV unless the location is
      // UTC. For example, Etc/UTC is kept and Etc/GMT+5 is dropped. Underscores in both parts
      // become spaces.
      if slashIndex > -1
      location = id.substring(slashIndex + 1).replace('_', ' ')
      area = id.substring(0, slashIndex).replace('_', ' ')
      if location == "UTC" || (area != "Etc" && area != "SystemV")
      zone = TimeZone.getTimeZone(id)
      rawOffset = zone.getRawOffset
      description = timeZoneDescription(rawOffset, location, area)
      timeZoneObj = timeZonesInDb.get(id)
      // A zone with no stored record always passes this check, so a new record is created for it.
      if timeZoneObj.fold(true)(timeZoneShouldBeUpdated(_, description, rawOffset))
    } yield updateTimeZone(timeZoneObj, id, description, rawOffset)

    core.commit(context, toCommit.asJava)
  }

  private def timeZoneDescription(rawOffset: Int, location: String, area: String): String = {
    // For America/St_Johns the raw offset is -12600000 ms, which gives 210 minutes, so 3 hours and
    // 30 minutes. The result is "(GMT-03:30) St Johns/America", with the location written before
    // the area.
    val offsetMinutes = Math.abs(rawOffset) / (60 * 1000) % 60
    val offsetHours = Math.abs(rawOffset) / (60 * 1000) / 60
    val gmtOffset = String.format("GMT%s%02d:%02d", if (rawOffset < 0) "-" else "+", offsetHours, offsetMinutes)
    s"($gmtOffset) $location/$area"
  }

  private def timeZoneShouldBeUpdated(timeZone: IDravivoObject, description: String, rawOffset: Int)(implicit context: IContext) = {
    timeZone.getValue[String](context, "Description") != description ||
      timeZone.getValue[Integer](context, "RawOffset").asInstanceOf[Int] != rawOffset
  }

  private def updateTimeZone(timeZone: Option[IDravivoObject], id: String, description: String, rawOffset: Int)(implicit core: ICore, context: IContext) = {
    // Code is set only on newly instantiated records; an existing record keeps the Code it was
    // found under.
    val obj = timeZone getOrElse {
      val obj = core.instantiate(context, "System.TimeZone")
      obj.setValue(context, "Code", id)
      obj
    }
    obj.setValue(context, "Description", description)
    obj.setValue(context, "RawOffset", rawOffset)
    obj
  }
}

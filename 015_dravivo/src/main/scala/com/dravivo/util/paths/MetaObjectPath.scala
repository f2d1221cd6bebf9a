/*
 * Models a path that starts at a meta object and follows pairs of association and meta object
 * names, held both as Step values and as the stepsPath string. The two apply methods build one
 * form from the other, so the two forms agree.
 */
package com.dravivo.util.paths

import java.util.Objects

import com.dravivo.util.paths.MetaObjectPath.Step
import org.apache.commons.lang3.StringUtils

case class MetaObjectPath(startMetaObjectName: String, steps: Seq[Step], stepsPath: String) {

  /**
   * For stepsPath address/Address/city/City, associationPath is address/Address/city and
   * endMetaObjectName is City, while an empty stepsPath gives empty strings for both.
   */
  def associationPath: String = StringUtils.substringBeforeLast(stepsPath, "/")

  def isReferencePath: Boolean = steps.nonEmpty

  def allButEndMetaObjectName: String = s"$startMetaObjectName/$associationPath"

  def endMetaObjectName: String = StringUtils.substringAfterLast(stepsPath, "/")

  def pathWithoutStartMetaObject: String = if (stepsPath != "") stepsPath else startMetaObjectName

  override def toString(): String = if (stepsPath != "") s"$startMetaObjectName/$stepsPath" else startMetaObjectName

}

object MetaObjectPath {

  case class Step(associationName: String, metaObjectName: String) {
    Objects.requireNonNull(associationName, "associationName")
    Objects.requireNonNull(metaObjectName, "metaObjectName")
  }

  def apply(path: String): MetaObjectPath = {
    val startMetaObjectName = StringUtils.substringBefore(path, "/")
    val stepsPath           = StringUtils.substringAfter(path, "/")
    // steps alternate between an association name and the meta object it leads to
    val steps = if (stepsPath.isEmpty) Seq.empty else {
      // An odd number of segments leaves a one-element group that this pattern does not match, so
      // a MatchError is thrown.
      stepsPath.split("/").grouped(2).map { case Array(association, metaObject) =>
        Step(association, metaObject)
      }.toSeq
    }
    MetaObjectPath(startMetaObjectName, steps, stepsPath)
  }

  def apply(startMetaObjectName: String, steps: Seq[Step]): MetaObjectPath = {
    val stepsPath = steps.map(s => s"${s.associationName}/${s.metaObjectName}").mkString("/")
    MetaObjectPath(startMetaObjectName, steps, stepsPath)
  }

}

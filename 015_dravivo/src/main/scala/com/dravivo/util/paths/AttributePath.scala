/*
 * Splits a slash-separated attribute path into the meta object path it runs through and the dotted
 * attribute name at its end, then renders it in several forms and resolves its meta primitive
 * through ICore. The companion apply derives every field at once, so the fields stay consistent
 * and the methods only read them.
 */
package com.dravivo.util.paths

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import org.apache.commons.lang3.StringUtils

case class AttributePath(
    metaObjectPath: Option[MetaObjectPath],
    qualifiedAttributeName: String,
    attributeName: String,
    sortOrderPath: String,
) {

  /**
   * Uses the short attribute name, e.g. Person/address/Address/Address.street gives
   * address/Address/street, or Person/address/Address/street when the start meta object is
   * included.
   */
  def clientPath(includeStartMetaObject: Boolean): String = metaObjectPath match {
    case Some(path @ MetaObjectPath(startMetaObjectName, _, stepsPath)) =>
      if (includeStartMetaObject && path.stepsPath != "") s"$startMetaObjectName/$stepsPath/$attributeName"
      else if (includeStartMetaObject) s"$startMetaObjectName/$attributeName"
      else if (path.stepsPath != "") s"$stepsPath/$attributeName"
      else attributeName

    case _ =>
      attributeName
  }

  def metaPrimitive(core: ICore): IMetaPrimitive = {
    // The meta object name is the qualified name up to its last dot, e.g. Address for
    // Address.street.
    val metaObject = core.getMetaObject(StringUtils.substringBeforeLast(qualifiedAttributeName, "."))
    metaObject.getMetaPrimitive(attributeName)
  }

  override def toString(): String = metaObjectPath match {
    case Some(path) => s"$path/$qualifiedAttributeName"
    case None       => qualifiedAttributeName
  }

}

object AttributePath {

  def apply(path: String): AttributePath = {
    val metaObjectPath         = Option.when(path.contains("/"))(MetaObjectPath(StringUtils.substringBeforeLast(path, "/")))
    val qualifiedAttributeName = if (path.contains("/")) StringUtils.substringAfterLast(path, "/") else path
    // This is the text after the last dot, and a name with no dot gives an empty string.
    val attributeName          = StringUtils.substringAfterLast(qualifiedAttributeName, ".")
    val sortOrderPath = metaObjectPath.filter(_.isReferencePath) match {
      case Some(MetaObjectPath(_, _, stepsPath)) => s"$stepsPath/$attributeName"
      case None                                  => attributeName
    }

    AttributePath(metaObjectPath, qualifiedAttributeName, attributeName, sortOrderPath)
  }

  def attributeName(attributePath: String): String = AttributePath(attributePath).attributeName

}

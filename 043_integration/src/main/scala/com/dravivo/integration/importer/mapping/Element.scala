package com.dravivo.integration.importer.mapping

import com.dravivo.integration.mapping.{KnownPaths, Path}
import com.dravivo.integration.model.mappings.ModelValueMappingElement
import com.dravivo.integration.util.StringUtil.RichString

/** A mapping element reachable by its path during an import. */
trait Element {
  def path: Path
}

object ValueElement {
  def apply(valueMappingElement: ModelValueMappingElement, path: Path): ValueElement = {
    val attribute = valueMappingElement.attribute
    ValueElement(path,
      if (attribute.isNullOrEmpty) attribute else attribute.splitTakeLast("."),
      valueMappingElement.isKey,
      valueMappingElement.isContent,
      Option(valueMappingElement.converter).getOrElse(""))
  }
}

/** connectedTo is the member name; microflowName the converter microflow, empty if none. */
case class ValueElement(path: Path, connectedTo: String, isKey: Boolean, isContent: Boolean, microflowName: String) extends Element {
  def isParameter: Boolean = path == KnownPaths.`(parameter)`
}

/*
 * Describes one object mapping element from model metadata, plus a mutable map of value elements
 * that callers fill in after construction. The companion factory copies the model's fields and
 * keeps a microflow name only for custom handling. It also decides whether the element is a return
 * type by looking two container levels up. The case class then searches the collected values for
 * its content, parameter and key entries.
 */
package com.dravivo.integration.importer.mapping

import com.dravivo.integration.mapping.Path
import com.dravivo.integration.model.mappings.{ModelElementType, ModelObjectHandlingBackupEnum, ModelObjectHandlingEnum, ModelObjectMappingElement}
import com.dravivo.integration.util.CastExtensions.SafeCast

import scala.collection.mutable

object ObjectElement {
  def apply(objectMappingElement: ModelObjectMappingElement, elementPath: Path, paramMappings: Map[Path, String]) = {
    // A minOccurs of 0 makes the element optional; any other value, such as 1, makes it required.
    val mustOccur = objectMappingElement.minOccurs != 0
    val entity = objectMappingElement.entity
    val associationName = objectMappingElement.association
    val objectHandling = objectMappingElement.objectHandling
    val objectHandlingBackup = objectMappingElement.objectHandlingBackup
    val objectHandlingBackupOverride = objectMappingElement.objectHandlingBackupOverride
    val isDefaultType = objectMappingElement.isDefaultType
    // A configured microflow call is ignored unless handling is CUSTOM, so every other handling
    // mode yields None.
    val microflowName = objectMappingElement.objectHandling match {
      case ModelObjectHandlingEnum.CUSTOM => objectMappingElement.mappingMicroflowCall.microflow
      case _ => None
    }

    new ObjectElement(elementPath, mustOccur, entity, associationName, microflowName, paramMappings, objectHandling, objectHandlingBackup, objectHandlingBackupOverride, isReturnType(objectMappingElement), isDefaultType)
  }

  // Top-level mappings are return types; so are choice or inheritance mappings directly below a top-level mapping.
  private def isReturnType(mapping: ModelObjectMappingElement) = {
    // No parent mapping yields true. Under a top-level choice mapping it yields true, under a
    // top-level plain object false, and two or more mapping levels down false.
    mapping.getContainer.as[ModelObjectMappingElement].fold(true)(container =>
      container.getContainer.as[ModelObjectMappingElement].fold(isChoiceOrInheritance(container))(_ => false))
  }

  private def isChoiceOrInheritance(mapping: ModelObjectMappingElement) = mapping.elementType == ModelElementType.CHOICE || mapping.elementType == ModelElementType.INHERITANCE
}

case class ObjectElement(path: Path, mustOccur: Boolean, entityName: String, associationName: String, microflowName: Option[String], microflowParamMappings: Map[Path, String], objectHandling: ModelObjectHandlingEnum, backupObjectHandling: ModelObjectHandlingBackupEnum, backupObjectHandlingOverride: Boolean, isReturnType: Boolean, isDefaultType: Boolean) extends Element {

  /**
   * Starts empty and keeps insertion order, so the collectFirst lookups return the earliest added
   * match, or None before any values are added.
   */
  val valueElementsByPath: mutable.Map[Path, ValueElement] = mutable.LinkedHashMap[Path, ValueElement]()

  def contentValueElement: Option[ValueElement] = valueElementsByPath.collectFirst {
    case (_, value) if value.isContent => value
  }

  def parameterValueElement: Option[ValueElement] = valueElementsByPath.collectFirst {
    case (_, value) if value.isParameter => value
  }

  /**
   * Each path appears once because the source map is keyed by path.
   */
  def keysByPath: Map[Path, String] = valueElementsByPath.view.collect {
    case (path, value) if value.isKey => path -> value.connectedTo
  }.toMap
}

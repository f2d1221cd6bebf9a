/*
 * Collects the values parsed for each mapping path of one imported object's ObjectElement.
 * parseAndAddElementValue fills a mutable map from raw text, either directly or through a
 * microflow. The two lookup methods read that map back.
 */
package com.dravivo.integration.importer.handlers
import com.dravivo.basis.action.Context
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.basis.value.StringValue
import com.dravivo.integration.importer.mapping.ObjectElement
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

import scala.collection.mutable

case class ObjectImportInfo(
  integration: InternalIntegration,
  id: Option[IDravivoIdentifier],
  isTemporary: Boolean,
  element: ObjectElement,
) {

  /**
   * A path stored with None was parsed but gave no primitive value. containsElementValue can tell
   * that apart from a path never parsed, while getElementValue returns None for both.
   */
  private val elementValuesByPath = mutable.Map[Path, Option[PrimitiveValue]]()

  def containsElementValue(path: Path): Boolean = elementValuesByPath.contains(path)

  def getElementValue(path: Path): Option[PrimitiveValue] = elementValuesByPath.get(path).flatten

  def parseAndAddElementValue(
    context: Context,
    path: Path,
    content: Option[String],
    useSubtransaction: Boolean,
  ): Unit = {
    // Paths the element does not map are ignored and leave nothing recorded.
    element.valueElementsByPath.get(path).foreach { valueElement =>
      val value = if (valueElement.microflowName.nonEmpty) {
          // Every microflow input parameter gets the same content, converted to that parameter's
          // data type. A failed conversion or microflow run throws through .get.
          val params = integration.microflowEngine.getMicroflowInputParameterTypes(valueElement.microflowName).map {
            case (name, dataType) =>
              name -> DravivoValueUtil.fromString(content, dataType).get
          }
          val newObject = integration.executeMicroflow(
            context,
            valueElement.microflowName,
            params,
            useSubtransaction,
          ).get
          // A non-primitive microflow result becomes None.
          newObject.collect {
            case pV: PrimitiveValue => pV
          }
        } else {
          content.map(StringValue.of)
        }
        elementValuesByPath += (path -> value)
    }
  }
}

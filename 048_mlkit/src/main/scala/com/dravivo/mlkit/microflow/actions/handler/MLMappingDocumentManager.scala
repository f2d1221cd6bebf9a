/*
 * Builds lookup tables from an ML mapping document and the model's tensor descriptions: attribute
 * to input tensor, output tensor to attribute, input tensor to static shape, and output attribute
 * to primitive type. All tables are computed once at construction and are empty when the document
 * lacks the relevant section. The getters index the maps directly and throw NoSuchElementException
 * on unknown keys, so callers check isInputAttributeMapped or isOutputTensorMapped first.
 */
package com.dravivo.mlkit.microflow.actions.handler

import ai.onnxruntime.TensorInfo
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.mlkit.model.mlmappings.{ModelMLMappingDocument, ModelMLModelEntityMappings, ModelMLModelMappings, ModelTensorMappingElement}
import com.dravivo.util.paths.AttributePath

import scala.jdk.CollectionConverters._

final class MLMappingDocumentManager(
  schemeManager: SchemeManager,
  mlMappingsDocument: ModelMLMappingDocument,
  inputTensors: Map[TensorName, TensorInfo],
  outputTensors: Map[TensorName, TensorInfo]
) {
  type EntityMappingsExtractor = ModelMLModelMappings => Option[ModelMLModelEntityMappings]

  // Maps attribute names to tensor names, keeping only elements with an attribute and a known tensor
  private def buildMapping(e: EntityMappingsExtractor, tensorNames: Set[TensorName]): Map[AttributeName, TensorName] =
    mlMappingsDocument.mlModelMappings.flatMap( m => e(m).map( ms =>
      ms.mappings.collect({
        case element: ModelTensorMappingElement
          if element.attribute.isDefined
            && tensorNames.contains(element.tensorName) =>
          // The attribute path is reduced to its attribute name; if two elements share a name,
          // toMap keeps the later one.
          AttributePath.attributeName(element.attribute.get) -> element.tensorName
      }).toMap
    )).getOrElse(Map.empty)

  private val inputAttributeToTensorMap: Map[AttributeName, TensorName] = buildMapping(_.input, inputTensors.keySet)

  /**
   * Unlike buildMapping, this keeps every input element, even without an attribute or a known
   * tensor, storing its static dimensions as an array, e.g. dimensions 1 and 3 give Array(1L, 3L).
   */
  private val inputStaticShapeMap: Map[String, Array[Long]] = mlMappingsDocument.mlModelMappings
    .flatMap(
      _.input.map(
        _.mappings
          .map(
            element =>
              element.tensorName -> element.staticTensorShape
                .map(_.dimension)
                .toArray
          )
          .toMap
      )
    )
    .getOrElse(Map.empty)

  /**
   * Swapping means two attributes mapped to the same tensor leave only one entry.
   */
  private val outputTensorToAttributeMap: Map[TensorName, AttributeName] = buildMapping(_.output, outputTensors.keySet).map(_.swap)

  /**
   * Option guards null results from getMetaObject and getMetaPrimitives, so missing metadata
   * yields an empty map rather than an exception.
   */
  private val outputAttributeTypeMap: Map[String, PrimitiveType] =
    mlMappingsDocument.mlModelMappings.flatMap(
      _.output.flatMap(
        output => output.entity.flatMap(
          entity => Option(
            schemeManager.getMetaObject(entity)
          ).flatMap(
            metaObject => Option(
              metaObject.getMetaPrimitives.asScala
            ).map(_.map(mp => (mp.getName, mp.getType)))
          )
        )
      )
    ).map(_.toMap).getOrElse(Map.empty)

  def isInputAttributeMapped(attributeName: AttributeName): Boolean =
    inputAttributeToTensorMap.contains(attributeName)

  def getInputTensorName(attributeName: AttributeName): TensorName =
    inputAttributeToTensorMap(attributeName)

  def getInputTensorInfo(tensorName: TensorName): TensorInfo =
    inputTensors(tensorName)

  def getInputTensorStaticShape(tensorName: TensorName): Array[Long] =
    inputStaticShapeMap(tensorName)

  def getOutputAttributeName(tensorName: TensorName): AttributeName =
    outputTensorToAttributeMap(tensorName)

  def getOutputAttributeType(attributeName: String): PrimitiveType =
    outputAttributeTypeMap(attributeName)

  def isOutputTensorMapped(tensorName: TensorName): Boolean =
    outputTensorToAttributeMap.contains(tensorName)
}

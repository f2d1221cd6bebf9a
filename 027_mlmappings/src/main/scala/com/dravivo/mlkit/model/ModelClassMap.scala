/*
 * Holds a fixed, immutable table that pairs each stored type name for ML mapping and microflow
 * model elements with its Scala class and factory, so a caller can resolve a name read from
 * storage into the matching model type.
 */
package com.dravivo.mlkit.model

import com.dravivo.mlkit.model.microflows.ModelMLModelCallAction
import com.dravivo.mlkit.model.mlmappings._
import com.dravivo.modelstorage._

/**
 * Keys are exact strings such as "MLMappings$TensorDimension"; classes(name) throws
 * NoSuchElementException for an unregistered name, while classes.get(name) returns None.
 */
object ModelClassMap {

  // Maps each stored model type name to its class and the factory that builds it from model data
  val classes = Map(
    "MLMappings$MLMappingDocument" -> ClassInfo(classOf[ModelMLMappingDocument], ModelMLMappingDocument.apply),
    "MLMappings$MLModelEntityMappings" -> ClassInfo(classOf[ModelMLModelEntityMappings], ModelMLModelEntityMappings.apply),
    "MLMappings$MLModelMappings" -> ClassInfo(classOf[ModelMLModelMappings], ModelMLModelMappings.apply),
    "MLMappings$TensorDimension" -> ClassInfo(classOf[ModelTensorDimension], ModelTensorDimension.apply),
    "MLMappings$TensorMappingElement" -> ClassInfo(classOf[ModelTensorMappingElement], ModelTensorMappingElement.apply),
    "Microflows$MLModelCallAction" -> ClassInfo(classOf[ModelMLModelCallAction], ModelMLModelCallAction.apply)
  )
}

package com.dravivo.modelstorage

import org.osgi.service.component.annotations.Component

import scala.collection.concurrent.TrieMap

/**
 * Model type names (such as "DomainModels$Entity") to their class and factory. Components register
 * their parts' class maps; the maps of parts without a registering component are taken here.
 */
@Component
class ModelClassRegistry {
  private val classes = TrieMap[String, ClassInfo]()

  def registerClasses(map: Map[String, ClassInfo]): Unit = classes ++= map

  def get(typeName: String): Option[ClassInfo] = classes.get(typeName)

  registerClasses(com.dravivo.workflows.model.ModelClassMap.classes ++ com.dravivo.integration.model.ModelClassMap.classes ++
    com.dravivo.mlkit.model.ModelClassMap.classes)
}

/*
 * OSGi component that gathers every ML mapping document from all modules of the injected project
 * store into one map keyed by qualified name.
 */
package com.dravivo.mlkit.mlmappings

import com.dravivo.mlkit.model.mlmappings.ModelMLMappingDocument
import com.dravivo.modelstorage.ProjectModelStore
import org.osgi.service.component.annotations.{Activate, Component, Reference}

@Component(service = Array(classOf[MLMappingsDocumentStore]))
class MLMappingsDocumentStore @Activate()(@Reference projectModelStore: ProjectModelStore) {

  /**
   * Built once on first access, so later changes to the project are not reflected; if two
   * documents share a qualified name, toMap keeps the later one.
   */
  lazy val mappingDocuments: Map[String, ModelMLMappingDocument] = {
    projectModelStore.getProject.modules.flatMap(_.allDocuments().collect {
      case mapping: ModelMLMappingDocument =>
        mapping.qualifiedName -> mapping
    }).toMap
  }
}

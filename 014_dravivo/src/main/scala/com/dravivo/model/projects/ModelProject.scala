/*
 * Holds the model root with its version strings, deployment ID, project documents and modules,
 * read from stored model data. Typed lookup searches the project documents first and then each
 * module's documents in module order. A project-level match therefore wins over any module one,
 * and the search stops at the first hit.
 */
package com.dravivo.model.projects

import java.util.UUID

import com.dravivo.modelstorage.{LazyContainer, ModelData, ModelElement, ModelProperty}

import scala.reflect.ClassTag

/**
 * The root of the model: the project documents and the modules with their documents.
 */
case class ModelProject(
    id: UUID,
    @ModelProperty(name = "RuntimeVersion") runtimeVersion: String,
    @ModelProperty(name = "ModelVersion") modelVersion: String,
    @ModelProperty(name = "DeploymentID") deploymentID: String,
    @ModelProperty(name = "ProjectDocuments", elementType = classOf[ModelElement]) documents: IndexedSeq[ModelElement],
    @ModelProperty(name = "Modules", elementType = classOf[ModelModule]) modules: IndexedSeq[ModelModule],
    container: LazyContainer)
  extends ModelElement {

  def getRuntimeVersion: String = runtimeVersion
  def projectDocuments(): IndexedSeq[ModelElement] = documents

  /** The first project or module document of type T; throws when there is none. */
  def document[T: ClassTag]: T = (documents.iterator ++ modules.iterator.flatMap(_.moduleDocuments)).collectFirst { case d: T => d }
    .getOrElse(throw new NoSuchElementException("No model document of type " + implicitly[ClassTag[T]].runtimeClass.getName))

  /**
   * Wraps the Class in a ClassTag for document, so only the erased runtime class is tested; the
   * type arguments of a generic class are not checked.
   */
  def getDocument[T](c: Class[T]): T = document[T](ClassTag(c))
}

object ModelProject {
  def apply(id: UUID, container: LazyContainer, data: ModelData): ModelProject = ModelProject(id,
    data[String]("RuntimeVersion"),
    data[String]("ModelVersion"),
    data[String]("DeploymentID"),
    data[IndexedSeq[ModelElement]]("ProjectDocuments"),
    data[IndexedSeq[ModelModule]]("Modules"),
    container)
}

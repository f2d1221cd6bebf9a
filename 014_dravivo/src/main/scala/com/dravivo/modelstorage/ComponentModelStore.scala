/*
 * Indexes a loaded project's documents by qualified name for the runtime components. The
 * implementation walks the project's modules once per kind, on first use, and keeps each map.
 * Associations combine plain associations with ones made from cross associations, whose child
 * entities are looked up in the entity map. Project settings and modules are read when the store
 * is built.
 */
package com.dravivo.modelstorage

import com.dravivo.model.constants.ModelConstant
import com.dravivo.model.domainmodels.{ModelAssociation, ModelDomainModel, ModelEntity, ModelEventHandler}
import com.dravivo.model.enumerations.ModelEnumeration
import com.dravivo.model.images.{ModelImage, ModelImageCollection}
import com.dravivo.model.javaactions.ModelJavaAction
import com.dravivo.model.microflows.ModelServerSideMicroflow
import com.dravivo.model.projects.{ModelModule, ModelProject}
import com.dravivo.model.queues.ModelQueue
import com.dravivo.model.regularexpressions.ModelRegularExpression
import com.dravivo.model.scheduledevents.ModelScheduledEvent
import com.dravivo.model.settings.ModelProjectSettings
import com.dravivo.model.domainmodels.ModelAssociationFromCrossAssociation

/** The model documents that the runtime components use, by qualified name. */
trait ComponentModelStore {
  def settings(): ModelProjectSettings
  def modules: Seq[ModelModule]
  def entities: Map[String, ModelEntity]
  def associations: Map[String, ModelAssociation]
  def javaActions: Map[String, ModelJavaAction]
  def actionListeners: Seq[ModelEventHandler]
  def microflows(): Map[String, ModelServerSideMicroflow]
  def queues: Map[String, ModelQueue]
  def scheduledEvents: Map[String, ModelScheduledEvent]
  def enumerations: Map[String, ModelEnumeration]
  def images: Map[String, ModelImage]
  def regexes: Map[String, ModelRegularExpression]
  def constant(key: String): ModelConstant
  def constantKeys: Set[String]
}

class ComponentModelStoreImpl(project: ModelProject) extends ComponentModelStore {
  /**
   * Keys each item by the given name; on a duplicate name the later item wins, since toMap keeps
   * the last pair.
   */
  private def byName[T](docs: Seq[T])(name: T => String): Map[String, T] = docs.map(d => name(d) -> d).toMap
  /**
   * All domain models of all modules, shared by the entity, association and event handler maps.
   */
  private lazy val domainModels = modules.flatMap(_.documents[ModelDomainModel])
  private lazy val constants = byName(modules.flatMap(_.documents[ModelConstant]))(_.qualifiedName)

  /**
   * Read eagerly at construction, unlike the lazy maps below.
   */
  private val projectSettings = project.document[ModelProjectSettings]
  override def settings(): ModelProjectSettings = projectSettings
  /**
   * The lazy maps read this val; they are forced only after construction, when it is set.
   */
  override val modules: Seq[ModelModule] = project.modules
  override lazy val entities: Map[String, ModelEntity] = byName(domainModels.flatMap(_.entities))(_.qualifiedName)
  /**
   * Forces entities first: each cross association's child is looked up there by name, and a child
   * missing from it throws NoSuchElementException.
   */
  override lazy val associations: Map[String, ModelAssociation] = byName(domainModels.flatMap(_.associations) ++
    domainModels.flatMap(_.crossAssociations).map(c => new ModelAssociationFromCrossAssociation(c, entities(c.child))))(_.qualifiedName)
  override lazy val javaActions: Map[String, ModelJavaAction] = byName(modules.flatMap(_.documents[ModelJavaAction]))(_.qualifiedName)
  /**
   * Event handlers of every entity in every domain model, in module order; the result is not
   * keyed, so duplicates stay.
   */
  override lazy val actionListeners: Seq[ModelEventHandler] = domainModels.flatMap(_.entities).flatMap(_.eventHandlers)
  private lazy val microflowMap: Map[String, ModelServerSideMicroflow] = byName(modules.flatMap(_.documents[ModelServerSideMicroflow]))(_.qualifiedName)
  override def microflows(): Map[String, ModelServerSideMicroflow] = microflowMap
  override lazy val queues: Map[String, ModelQueue] = byName(modules.flatMap(_.documents[ModelQueue]))(_.qualifiedName)
  override lazy val scheduledEvents: Map[String, ModelScheduledEvent] = byName(modules.flatMap(_.documents[ModelScheduledEvent]))(_.qualifiedName)
  override lazy val enumerations: Map[String, ModelEnumeration] = byName(modules.flatMap(_.documents[ModelEnumeration]))(_.qualifiedName)
  override lazy val images: Map[String, ModelImage] = byName(modules.flatMap(_.documents[ModelImageCollection]).flatMap(_.images))(_.qualifiedName)
  override lazy val regexes: Map[String, ModelRegularExpression] = byName(modules.flatMap(_.documents[ModelRegularExpression]))(_.qualifiedName)
  /**
   * Throws NoSuchElementException for a key not in constantKeys.
   */
  override def constant(key: String): ModelConstant = constants(key)
  override def constantKeys: Set[String] = constants.keySet
}

object ComponentModelStoreImpl {
  def apply(project: ModelProject): ComponentModelStore = new ComponentModelStoreImpl(project)
}

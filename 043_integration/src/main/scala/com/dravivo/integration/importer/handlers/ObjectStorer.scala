/*
 * Records the ids of objects stored during an import under the mapping path they came from, then
 * commits them in batches according to the commit type. store and createObject add ids.
 * possiblyCommitBatches flushes one path once it grows past the batch size, and commitBatches
 * flushes everything left, so it must run after the last object to avoid leaving ids uncommitted.
 */
package com.dravivo.integration.importer.handlers
import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.collection.mutable
import scala.jdk.CollectionConverters.SeqHasAsJava

class ObjectStorer(integration: InternalIntegration, override val context: com.dravivo.basis.action.Context, commitType: ModelCommitEnum)
  extends ObjectStorerState {
  /**
   * A path is flushed only when it holds more than this many ids, so the first flush happens at
   * 101.
   */
  private val batchSize = 100
  private val idsByPath = mutable.Map[Path, Vector[IDravivoIdentifier]]()
  override val core: InternalCore = integration.core

  def ids(path: Path): Vector[IDravivoIdentifier] = idsByPath.getOrElse(path, Vector.empty)

  def store(path: Path, dravivoObject: IDravivoObject): Unit = {
    store(dravivoObject)
    // Ids are appended in storage order and stay visible through ids(path) until that path is
    // flushed.
    idsByPath += (path -> (ids(path) :+ dravivoObject.getId))
  }

  def createObject(
    path: Path,
    entityName: String,
  ): IDravivoObject = {
    val dravivoObject = create(entityName)

    store(path, dravivoObject)

    dravivoObject
  }

  def commitBatches(): Unit = {
    storeInDatabase(idsByPath.values.flatten)

    idsByPath.clear()
  }

  def possiblyCommitBatches(path: Path): Unit = {
    if (idsByPath.contains(path)) {
      if (idsByPath(path).size > batchSize) {
        // Removing the path before committing means the next object stored under it starts a fresh
        // batch.
        storeInDatabase(idsByPath.remove(path).get)
      }
    }
  }

  private def storeInDatabase(ids: Iterable[IDravivoIdentifier]): Unit = {
   commitType match {
     case ModelCommitEnum.YES =>
       integration.core.commit(context, retrieve(ids).toList.asJava)
     case ModelCommitEnum.YESWITHOUTEVENTS =>
       integration.core.commitWithoutEvents(context, retrieve(ids).toList.asJava)
     // Nothing is written here, yet both callers still drop the ids from tracking.
     case ModelCommitEnum.NO =>
       //intentionally empty
   }
  }
}

/*
 * Keeps client objects split by persistability: persistable ones in a private concurrent map, the
 * others in the caller-supplied npeState map. Calls to store go to the requestStateStore function,
 * and objects enter the maps only through storeInClientState or importState. Commit and rollback
 * drop a persistable object from the state and move it to the shared cache unless it is still
 * INSTANTIATED, while delete drops it from both maps. Three concurrent identifier sets record
 * commits, rollbacks and deletes, and a deletion overrides the other two marks.
 */
package com.dravivo.basis.state

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.core.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConverters._

class ClientStateImpl(requestStateStore: (IDravivoObject) => Unit,
                      persistentEntitiesCache: Cache[IDravivoIdentifier, IDravivoObject],
                      npeState: java.util.Map[IDravivoIdentifier, IDravivoObject])
  extends InternalState {

  /**
   * Holds persistable objects only, keyed by identifier.
   */
  private val peState = new ConcurrentHashMap[IDravivoIdentifier, IDravivoObject]
  /**
   * Built on ConcurrentHashMap, so concurrent adds and removes are allowed but a null identifier
   * is rejected.
   */
  private val committedIds: java.util.Set[IDravivoIdentifier] =
    Collections.newSetFromMap(new ConcurrentHashMap[IDravivoIdentifier, java.lang.Boolean]())
  private val rolledBackIds: java.util.Set[IDravivoIdentifier] =
    Collections.newSetFromMap(new ConcurrentHashMap[IDravivoIdentifier, java.lang.Boolean]())
  private val deletedIds: java.util.Set[IDravivoIdentifier] =
    Collections.newSetFromMap(new ConcurrentHashMap[IDravivoIdentifier, java.lang.Boolean]())

  override def store(obj: IDravivoObject): Unit = requestStateStore(obj)

  def storeInClientState(obj: IDravivoObject): Unit = {
    if (obj.getMetaObject().isPersistable)
      // Storing the same identifier again replaces the earlier object.
      peState.put(obj.getId, obj)
    else
      npeState.put(obj.getId, obj)
  }

  override def retrieve: List[IDravivoObject] =
    // Persistable objects come first, then non-persistable ones.
    peState.values().asScala.toList ::: npeState.values().asScala.toList

  override def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] =
    // A persistable entry takes precedence over a non-persistable one with the same identifier.
    Option(peState.get(id)).orElse(Option(npeState.get(id)))

  override def getIds: List[IDravivoIdentifier] = peState.keys().asScala.toList ::: npeState.keySet().asScala.toList

  def onCommit(id: IDravivoIdentifier): Unit = removePeFromState(id)

  def onDelete(id: IDravivoIdentifier): Unit = delete(id)

  /**
   * Commit and rollback only touch the persistable map, so non-persistable entries stay in
   * npeState.
   */
  def onRollback(id: IDravivoIdentifier): Unit = removePeFromState(id)

  private def delete(id: IDravivoIdentifier): Unit = {
    // Removes the object from both maps without moving it to the cache.
    peState.remove(id)
    npeState.remove(id)
  }

  private def removePeFromState(id: IDravivoIdentifier): Unit = {
    // objects that are no longer merely instantiated are kept in the cache
    def moveToCache(obj: IDravivoObject): Unit =
      // A committed object in any state other than INSTANTIATED survives in the cache, and an
      // INSTANTIATED one is simply dropped.
      if (obj.getState() != IDravivoObject.ObjectState.INSTANTIATED)
        persistentEntitiesCache.put(obj.getId, obj)

    Option(peState.remove(id)).foreach(moveToCache)
  }

  def markAsCommitted(ids: List[IDravivoIdentifier]): Unit =
    // Identifiers already deleted are skipped; committing [a, b] after b was deleted adds only a.
    committedIds.addAll(ids.filterNot(x => deletedIds.contains(x)).asJava)

  def markAsDeleted(ids: List[IDravivoIdentifier]): Unit = {
    val idsInJava = ids.asJava
    deletedIds.addAll(idsInJava)
    // deleted objects are discarded from the committed and rolled back sets
    committedIds.removeAll(idsInJava)
    rolledBackIds.removeAll(idsInJava)
    // The deleted objects are also removed from both maps.
    ids foreach delete
  }

  def markAsRolledBack(ids: List[IDravivoIdentifier]): Unit =
    rolledBackIds.addAll(ids.filterNot(x => deletedIds.contains(x)).asJava)

  override def getCommittedIds: List[IDravivoIdentifier] = committedIds.asScala.toList

  override def getRolledBackIds: List[IDravivoIdentifier] = rolledBackIds.asScala.toList

  override def getDeletedIds: List[IDravivoIdentifier] = deletedIds.asScala.toList

  override def getCommittedOrRollbackedObjects(core: ICore, context: IContext, ids: List[IDravivoIdentifier]): List[IDravivoObject] = {
    // Each identifier is looked up in the persistable map, then the cache, then the
    // non-persistable map.
    val objsById = ids.map(id => (id, (Option(peState.get(id)) orElse persistentEntitiesCache.get(id)) orElse Option(npeState.get(id))))
    val idsNotInState = objsById.collect { case (id, None) => id }.asJava
    // Every identifier not found locally is fetched from the core in a single call and indexed by
    // the returned object's identifier.
    val objsNotInState = core.retrieveIdList(context, idsNotInState).asScala.map(obj => obj.getId -> obj).toMap
    // Results keep the order of ids, and an identifier found nowhere is left out.
    objsById.flatMap { case (id, objOption) => objOption orElse objsNotInState.get(id) }
  }

  // other public methods
  def importState(objects: List[IDravivoObject],
                  commits: List[IDravivoIdentifier],
                  rollbacks: List[IDravivoIdentifier],
                  deletes: List[IDravivoIdentifier]): Unit = {
    for (obj <- objects) storeInClientState(obj)
    // Unlike the markAs methods, imported identifiers are added without checking deletedIds.
    committedIds.addAll(commits.asJava)
    rolledBackIds.addAll(rollbacks.asJava)
    deletedIds.addAll(deletes.asJava)
  }

}

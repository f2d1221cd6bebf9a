/*
 * Keeps current runtime objects in a concurrent map keyed by identifier and updates it as a
 * StateListener. Create, change and undo events store the object, replacing any entry with the
 * same identifier. Commit, delete and rollback events remove it. A local create may first evict
 * stored objects whose entity is a sub- or superclass of the new one.
 */
package com.dravivo.basis.state
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import scala.collection.mutable
import scala.jdk.CollectionConverters._

@SuppressWarnings(Array("org.wartremover.warts.Var"))
class RuntimeStateImpl extends RuntimeState with StateListener {
  /**
   * ConcurrentHashMap rejects null keys and values, and each put or remove is atomic, while
   * iteration in retrieve and getIds sees a weakly consistent view.
   */
  private val state: mutable.Map[IDravivoIdentifier, IDravivoObject] = new ConcurrentHashMap[IDravivoIdentifier, IDravivoObject]().asScala

  override def importState(objects: Seq[IDravivoObject]): Unit = objects.foreach(store)

  private def store(obj: IDravivoObject): Unit = state.put(obj.getId, obj)

  private def store(obj: IDravivoObject, evictOtherInstancesFromState: Boolean): Unit = {
    // when evicting, drop stored objects whose entity is a sub- or superclass of the new object's entity
    if (evictOtherInstancesFromState) {

      def isSubclassOfNewObject(mxObj: IDravivoObject): Boolean = mxObj.getMetaObject.isSubClassOf(obj.getMetaObject)

      def isSuperclassOfNewObject(mxObj: IDravivoObject): Boolean = obj.getMetaObject.isSubClassOf(mxObj.getMetaObject)

      def isNoSubOrSuperclass: (IDravivoIdentifier, IDravivoObject) => Boolean =
        (_, mxObj) => !isSubclassOfNewObject(mxObj) && !isSuperclassOfNewObject(mxObj)

      // This runs before store(obj), so the new object is never removed by its own filter.
      state.filterInPlace(isNoSubOrSuperclass)
    }

    store(obj)
  }

  override def retrieve: Iterable[IDravivoObject] = state.values

  override def retrieve(id: IDravivoIdentifier): Option[IDravivoObject] = state.get(id)

  /**
   * Identifiers with no stored object are skipped, so the result may be shorter than ids.
   */
  override def retrieve(ids: List[IDravivoIdentifier]): List[IDravivoObject] = ids.flatMap(state.get)

  override def getIds: List[IDravivoIdentifier] = state.keys.toList

  override def onCreate(obj: IDravivoObject): Unit = store(obj)

  override def onCreateLocal(obj: IDravivoObject, evictOtherInstancesFromState: Boolean): Unit = store(obj, evictOtherInstancesFromState)

  override def onChange(obj: IDravivoObject): Unit = store(obj)

  override def onCommit(id: IDravivoIdentifier): Unit = state.remove(id)

  override def onUndoCommit(obj: IDravivoObject): Unit = store(obj)

  override def onDelete(id: IDravivoIdentifier): Unit = state.remove(id)

  override def onUndoDelete(obj: IDravivoObject): Unit = store(obj)

  override def onRollback(id: IDravivoIdentifier): Unit = state.remove(id)

  override def onRollbackError(id: IDravivoIdentifier): Unit = state.remove(id)
}

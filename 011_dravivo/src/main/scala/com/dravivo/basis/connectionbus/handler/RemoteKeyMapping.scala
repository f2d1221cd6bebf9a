package com.dravivo.basis.connectionbus.handler

import java.util.concurrent.atomic.AtomicLong

import com.dravivo.basis.objectmanagement.DravivoIdentifier

import scala.collection.concurrent.TrieMap

/**
 * Maps the keys of objects from a remote source to local object ids; the connection bus holds it.
 */
trait RemoteKeyMapping {
  private val localIds = TrieMap.empty[(String, String), Long]
  private val remoteKeys = TrieMap.empty[Long, String]
  private val nextId = new AtomicLong(1)

  /** The entity id that the local ids of the entity's objects carry. */
  def entityId(entityName: String): Short

  /** The local id of the remote object of the entity with this key; a new id the first time the key is seen. */
  def toLocalId(entityName: String, remoteKey: String): Long = localIds.getOrElseUpdate((entityName, remoteKey),
    { val id = DravivoIdentifier.getId(entityId(entityName), nextId.getAndIncrement()); remoteKeys.put(id, remoteKey); id })

  def toRemoteKey(localId: Long): Option[String] = remoteKeys.get(localId)
}

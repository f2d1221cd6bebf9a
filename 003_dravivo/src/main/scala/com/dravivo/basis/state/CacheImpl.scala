/*
 * Implements Cache on a Guava cache that holds values by soft reference, so entries may disappear
 * under memory pressure as well as through eviction. A negative maximum size selects a cache with
 * no size bound.
 */
package com.dravivo.basis.state

import com.google.common.cache.{Cache => GoogleCache, CacheBuilder}
import com.dravivo.basis.conf.ConfigurationConstants

import scala.collection.JavaConverters._

class CacheImpl[K <: Object, V <: Object](val maximumCacheSize: Long = ConfigurationConstants.StateCacheMaximumSizeDefaultValue) extends Cache[K, V] {

  /**
   * The choice is made once at construction, and a maximum of zero still takes the bounded branch.
   */
  private val cache: GoogleCache[K, V] = if (maximumCacheSize < 0) unlimitedCache() else limitedSizeCache()

  private def unlimitedCache(): GoogleCache[K, V] = {
    CacheBuilder.newBuilder()
      .softValues()
      .build[K, V]()
  }

  private def limitedSizeCache(): GoogleCache[K, V] = {
    CacheBuilder.newBuilder()
      .softValues()
      .maximumSize(maximumCacheSize)
      .build[K, V]()
  }

  override def put(key: K, value: V): Unit = {
    cache.put(key, value)
  }

  override def get(key: K): Option[V] = {
    // getIfPresent yields null for an absent or collected entry, and Option turns that null into
    // None.
    Option(cache.getIfPresent(key))
  }

  override def retain(f: (K, V) => Boolean): Unit = {
    // This filters the live map view in place, so every entry for which f is false is removed from
    // the cache itself.
    cache.asMap().asScala.retain(f)
  }

  override def size: Long = {
    cache.size()
  }
}

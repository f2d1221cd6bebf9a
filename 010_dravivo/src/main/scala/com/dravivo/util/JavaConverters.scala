/*
 * Gives plain function-call access to the scala.jdk.CollectionConverters conversions, so callers
 * can turn Scala collections into Java ones and back without importing the extension methods
 * themselves. Each method passes its argument to a single asJava, asJavaCollection or asScala call
 * and returns that result as is.
 */
package com.dravivo.util

import scala.jdk.CollectionConverters._

/**
 * These conversions wrap rather than copy, so changes made through a returned mutable Buffer, Set
 * or Map show up in the Java collection it came from.
 */
object JavaConverters {

  // scala.collection.Iterable => java.util.Collection
  def asJavaCollection[V](collection: Iterable[V]): java.util.Collection[V] = collection.asJavaCollection

  // scala.collection.Iterable => java.lang.Iterable
  def asJavaIterable[V](iterable: Iterable[V]): java.lang.Iterable[V] = iterable.asJava

  // scala.collection.Map => java.util.Map
  def mapAsJavaMap[K, V](map: scala.collection.Map[K, V]): java.util.Map[K, V] = map.asJava

  // scala.Seq => java.util.List
  def seqAsJavaList[V](seq: Seq[V]): java.util.List[V] = seq.asJava

  // java.util.List => scala.collection.mutable.Buffer
  def asScalaBuffer[V](list: java.util.List[V]): scala.collection.mutable.Buffer[V] = list.asScala

  // java.util.Iterator => scala.collection.Iterator
  def asScalaIterator[V](iterator: java.util.Iterator[V]): scala.collection.Iterator[V] = iterator.asScala

  // java.util.Set => scala.collection.mutable.Set
  def asScalaSet[V](set: java.util.Set[V]): scala.collection.mutable.Set[V] = set.asScala

  // java.util.Collection => scala.collection.Iterable
  def collectionAsScalaIterable[V](collection: java.util.Collection[V]): scala.collection.Iterable[V] = collection.asScala

  // java.util.Map => scala.collection.mutable.Map
  def mapAsScalaMap[K, V](map: java.util.Map[K, V]): scala.collection.mutable.Map[K, V] = map.asScala
}

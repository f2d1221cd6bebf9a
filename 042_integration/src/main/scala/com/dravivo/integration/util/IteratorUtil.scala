/*
 * Maps a collection straight into a Map or Vector in one pass of its iterator, with no
 * intermediate collection.
 */
package com.dravivo.integration.util

object IteratorUtil {
  implicit class RichIterable[A](val iterable: IterableOnce[A]) extends AnyVal {
    /**
     * With duplicate keys, the last pair wins.
     */
    def toBreakoutMap[K, V](f: A => (K, V)): Map[K, V] = iterable.iterator.map(f).toMap
    def toBreakoutVector[B](f: A => B): Vector[B] = iterable.iterator.map(f).toVector
    /**
     * The iterator is lazy, so f is not applied to elements after the first Some.
     */
    def firstDefined[B](f: A => Option[B]): Option[B] = iterable.iterator.map(f).collectFirst { case Some(b) => b }
  }

  implicit class RichArray[A](val array: Array[A]) extends AnyVal {
    def toBreakoutMap[K, V](f: A => (K, V)): Map[K, V] = array.iterator.map(f).toMap
    def toBreakoutVector[B](f: A => B): Vector[B] = array.iterator.map(f).toVector
  }
}

/*
 * Groups an Iterable by key while keeping both the order in which keys first appear and the
 * element order within each group.
 */
package com.dravivo.shared.util

object SeqEx {

  implicit class SeqEx[A](list: Iterable[A]) {

    def groupByPreserving[B](f: A => B): Map[B, List[A]] = {
      import collection.mutable

      val m = mutable.LinkedHashMap.empty[B, mutable.ListBuffer[A]]

      for (elem <- list) {
        val key = f(elem)
        val buffer = m.getOrElseUpdate(key, mutable.ListBuffer.empty)
        buffer += elem
      }

      // ListMap keeps insertion order in the immutable result, which a plain immutable Map does
      // not do beyond four keys.
      var result = collection.immutable.ListMap.empty[B, List[A]]
      m foreach { case (k, v) => result += k -> v.toList }
      result
    }
  }

}

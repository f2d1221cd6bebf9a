/*
 * Key-value store contract with put, optional lookup, predicate-based pruning and an entry count.
 */
package com.dravivo.basis.state

trait Cache[K, V] {

  def put(key: K, value: V): Unit

  def get(key: K): Option[V]

  def retain(f: (K, V) => Boolean): Unit

  def size: Long

}

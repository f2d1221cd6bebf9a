/*
 * Pairs a queue's id with its name, printing name "Main" and id "7" as "Main(7)".
 */
package com.dravivo.modules.queue

case class QueueIdentity(id: String, name: String) {
  override def toString = name + "(" + id + ")"
}

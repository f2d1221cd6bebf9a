/*
 * A clock abstraction for stream-open timestamps; the default reads System.currentTimeMillis.
 */
package com.dravivo.storage.stats

trait TimeSource {
  def currentTimeInMillis: Long
}

private[stats] object SystemTimeSource extends TimeSource {
  override def currentTimeInMillis: Long = System.currentTimeMillis()
}

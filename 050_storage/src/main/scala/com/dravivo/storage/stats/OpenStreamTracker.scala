/*
 * Records which streams are open, under which key, and since when.
 */
package com.dravivo.storage.stats

import java.io.InputStream

trait OpenStreamTracker {

  def openStreamCount: Int
  def openStreams: Seq[(String, Long)]
  def streamOpened(inputStream: InputStream, key: String): Unit
  def streamClosed(inputStream: InputStream): Unit

}

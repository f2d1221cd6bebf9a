package com.dravivo.storage.stats

import java.io.InputStream

import scala.collection.mutable

/**
 * Shared instance on the system clock, used by every tracked retrieve.
 */
object StorageServiceStats extends StorageServiceStats(SystemTimeSource)

class StorageServiceStats private[stats](timeSource: TimeSource) extends OpenStreamTracker {

  /**
   * Weak keys let unclosed streams be collected and drop out of the stats.
   */
  private val openStreamInfo: mutable.WeakHashMap[InputStream, (String, Long)] = mutable.WeakHashMap()

  /**
    * Returns the number of currently open streams via retrieve.
    */
  def openStreamCount: Int = this.synchronized {
    // Counted from a copied snapshot; re-entering the lock is allowed.
    openStreams.size
  }

  def streamOpened(stream: InputStream, key: String) {
    this.synchronized {
      // A repeated open keeps the first key and timestamp.
      openStreamInfo.find(_._1 == stream) match {
        case Some(x) => // already known, nothing to do
        case None => openStreamInfo.put(stream, (key, timeSource.currentTimeInMillis))
      }
    }
  }

  def streamClosed(inputStream: InputStream) {
    this.synchronized {
      openStreamInfo.remove(inputStream)
    }
  }

  /**
    * Returns information about the currently open streams via retrieve.
    *
    * The returned information consists of a tuple containing, respectively:
    * - the key of the opened stream;
    * - the time on which the stream was opened (in ms since epoch).
    */
  def openStreams: Seq[(String, Long)] = {
    this.synchronized {
      openStreamInfo.view.map({ case (stream, (key, startTime)) => (key, startTime) }).toSeq
    }
  }
}

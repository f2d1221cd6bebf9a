/*
 * A proxy stream that reports its opening and closing to an OpenStreamTracker; the companion
 * factory binds the shared StorageServiceStats tracker.
 */
package com.dravivo.storage.stats

import java.io.InputStream

import org.apache.commons.io.input.ProxyInputStream

private[storage] object CloseTrackingInputStream {

  def apply(realInputStream: InputStream, key: String): CloseTrackingInputStream =
    new CloseTrackingInputStream(realInputStream, key, StorageServiceStats)

}

class CloseTrackingInputStream private[stats](realInputStream: InputStream, key: String, tracker: OpenStreamTracker)
  extends ProxyInputStream(realInputStream) {

  override def close(): Unit = {
    realInputStream.close()
    tracker.streamClosed(this)
  }

  // This runs at construction, so each instance is registered as soon as it exists.
  tracker.streamOpened(this, key)
}

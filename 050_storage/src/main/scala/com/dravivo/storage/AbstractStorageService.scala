/*
 * Base class for storage backends: each public final operation wraps an abstract do* hook with
 * trace logging, and subclasses supply only the hooks and a logger. Storing without a key first
 * draws a fresh random UUID key from newKey and returns it to the caller. Every retrieve wraps the
 * backend stream so that the shared StorageServiceStats tracker records when it opens and closes,
 * and so that it closes itself at end of stream.
 */
package com.dravivo.storage

import com.dravivo.logging.ILogNode
import com.dravivo.shared.util.uuid.RandomUuid
import java.io.InputStream

import com.dravivo.storage.stats.CloseTrackingInputStream
import org.apache.commons.io.input.AutoCloseInputStream

abstract class AbstractStorageService extends StorageService {

  protected def logger: ILogNode

  protected def doStore(key: String, content: InputStream)

  protected def doRetrieve(key: String): InputStream

  protected def doRetrieve(key: String, start: Long, length: Long): InputStream

  protected def doDelete(key: String)

  protected def doGetStoredSize(key: String): Long

  protected def doGetContentLength(key: String): Long

  override def newKey(): String = RandomUuid.strongUuid().toString

  final override def store(content: InputStream): String = {
    val key = newKey()
    store(key, content)
    key
  }

  /**
   * Takes ownership of content: it is closed in finally, even when doStore throws.
   */
  final override def store(key: String, content: InputStream) {
    try {
      if (logger.isTraceEnabled) logger.trace("Storing")
      doStore(key, content)
      if (logger.isTraceEnabled) logger.trace("Stored " + key)
    } finally {
      content.close()
    }
  }

  final override def delete(key: String) {
    if (logger.isTraceEnabled) logger.trace("Deleting " + key)
    doDelete(key)
    if (logger.isTraceEnabled) logger.trace("Deleted " + key)
  }

  final override def retrieve(key: String): InputStream = {
    if (logger.isTraceEnabled) logger.trace("Retrieving " + key)
    // AutoCloseInputStream closes at end of stream, which runs CloseTrackingInputStream.close and
    // so removes the tracker entry even if the caller never closes it.
    val result = AutoCloseInputStream.builder()
      .setInputStream(CloseTrackingInputStream(doRetrieve(key), key))
      .get()
    if (logger.isTraceEnabled) logger.trace("Retrieved " + key)
    result
  }

  final override def retrieve(key: String, start: Long, length: Long): InputStream = {
    if (logger.isTraceEnabled) logger.trace(s"Retrieving $key with start $start and length $length")
    // start and length reach the backend unchecked, so doRetrieve alone decides what they mean.
    val result = AutoCloseInputStream.builder()
      .setInputStream(CloseTrackingInputStream(doRetrieve(key, start, length), key))
      .get()
    if (logger.isTraceEnabled) logger.trace("Retrieved " + key)
    result
  }

  override def getStoredSize(key: String): Long = {
    if (logger.isTraceEnabled) logger.trace("Retrieving content length " + key)
    val result = doGetStoredSize(key)
    if (logger.isTraceEnabled) logger.trace("Retrieved content length " + key)
    result
  }

  override def getContentLength(key: String): Long = {
    if (logger.isTraceEnabled) logger.trace("Retrieving unencrypted content length " + key)
    val result = doGetContentLength(key)
    if (logger.isTraceEnabled) logger.trace("Retrieved unencrypted content length " + key)
    result
  }

  /**
   * Defaults to false; subclasses may override it.
   */
  override def isLocal = false

}

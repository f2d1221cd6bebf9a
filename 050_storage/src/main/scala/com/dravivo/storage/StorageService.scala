/*
 * Contract for a key-addressed blob store: it stores streams under generated or given keys,
 * retrieves them whole or by start and length, deletes them, and reports their sizes.
 */
package com.dravivo.storage

import java.io.InputStream

trait StorageService {

  def newKey(): String

  def store(content: InputStream): String

  def store(key: String, content: InputStream)

  def delete(key: String)

  def retrieve(key: String): InputStream

  def retrieve(key: String, start: Long, length: Long): InputStream

  def getStoredSize(key: String): Long

  def getContentLength(key: String): Long

  def isLocal: Boolean

}

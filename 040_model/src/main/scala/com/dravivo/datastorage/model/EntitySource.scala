package com.dravivo.datastorage.model

/**
 * Where the objects of an entity come from: the local database or a remote source.
 */
trait EntitySource {
  def sourceType: Option[String]
  def sourceDocumentName: Option[String]
  def isRemote: Boolean
}

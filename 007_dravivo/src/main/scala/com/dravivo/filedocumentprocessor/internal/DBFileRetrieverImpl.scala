/*
 * Collects the keys of all stored file documents by running an OQL query in a system context and
 * reading each row's UUID and file name.
 */
package com.dravivo.filedocumentprocessor.internal

import scala.collection.JavaConverters._
import scala.language.postfixOps

trait DBFileRetrieverImpl extends DBFileRetriever {
  /**
   * Returning a Set drops duplicate keys, and an empty table yields an empty set.
   */
  def retrieveDBFileEntries: Set[String] = {
    val oqlRequest = core.createOQLTextGetRequest
    val oqlQuery =
      """SELECT __UUID__, __FileName__
              FROM System.FileDocument"""
    oqlRequest setQuery oqlQuery
    val context = core.createSystemContext()
    (core retrieveOQLDataTable(context, oqlRequest)
      asScala)
      .map(row =>
        (row.getValue[String](context, "__UUID__"),
          row.getValue[Long](context, "__FileName__")))
      // files without a UUID are identified by their file name
      .map { case (uuid, name) => Option(uuid) getOrElse (String valueOf name) }
      .toSet
  }
}

/*
 * Holds constants and filesystem helpers for the orphan file cleaner, and builds a cleaner whose
 * list of database files comes from DBFileRetrieverImpl.
 */
package com.dravivo.filedocumentprocessor.internal

import java.io.File

import com.dravivo.basis.component.LocalComponent
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.{RegexFileFilter, TrueFileFilter}

import scala.collection.JavaConverters._
import scala.language.postfixOps

object OrphanFileCleanerObject {

  val LogNodeName = "OrphanFileCleaner"

  /**
   * Names may contain only lowercase letters, digits and hyphens, and the whole name must match:
   * "ab-12" passes, "a.txt" fails.
   */
  val FileNameFilter = "[[a-z][0-9][-]]+"

  val InitialDelayRandomFactor = 30

  /**
   * TrueFileFilter lets the listing descend into every subdirectory.
   */
  def listFiles(dir: File): List[File] =
    (FileUtils.listFiles(dir,
      new RegexFileFilter(FileNameFilter),
      TrueFileFilter.TRUE).asScala toList)

  def listDirs(uploadFilePath: File): Array[File] =
    uploadFilePath.listFiles()
      .filter(f => f.isDirectory && (f.getName matches FileNameFilter))

  def getOrphanFileCleaner(component: LocalComponent): OrphanFileCleaner = {
    new OrphanFileCleaner(component.core, component.configuration) with DBFileRetrieverImpl
  }
}

/*
 * Deletes files in the uploaded-files directory that have no database entry and were last modified
 * more than a day ago. The companion object lists subdirectories and files by name pattern. It
 * also builds the cleaner with DBFileRetrieverImpl, which supplies the known file names. run logs
 * a notice and then calls cleanOrphanFiles, which scans each matching subdirectory, counts the
 * orphans and deletes them one at a time.
 */
package com.dravivo.filedocumentprocessor.internal

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.ConfigurationImpl
import com.dravivo.core.conf.Configuration
import com.dravivo.core.internal.ICore
import com.dravivo.logging.ILogNode
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.{RegexFileFilter, TrueFileFilter}

import scala.jdk.CollectionConverters._

object OrphanFileCleaner {
  val LogNodeName = "OrphanFileCleaner"
  /**
   * The whole name must match, so names with dots or uppercase letters are neither listed nor
   * deleted.
   */
  private val FileNamePattern = "[a-z0-9-]+"
  private val FileNameFilter = new RegexFileFilter(FileNamePattern)

  def listFiles(dir: File): List[File] = {
    FileUtils.listFiles(dir, FileNameFilter, TrueFileFilter.TRUE).asScala.toList
  }

  private def listDirs(uploadFilePath: File): Array[File] = {
    uploadFilePath.listFiles.filter(f => f.isDirectory && f.getName.matches(FileNamePattern))
  }

  def apply(core: InternalCore, configuration: Configuration): OrphanFileCleaner = new OrphanFileCleaner(core, configuration) with DBFileRetrieverImpl
}

private[dravivo] class OrphanFileCleaner(val core: InternalCore, config: Configuration) extends IsOlderThanDay {
  self: DBFileRetriever =>

  private val logger: ILogNode = core.getLogger(OrphanFileCleaner.LogNodeName)
  private val uploadFilePath: File = config.asInstanceOf[ConfigurationImpl].getUploadedFilesPath

  private[internal] def cleanOrphanFiles(): Unit = {
    var numOfOrphanFiles = 0
    // The known names are loaded once before any scanning, and each file's name is looked up in
    // this set.
    val dbFileEntries = retrieveDBFileEntries

    logger.info("Deleting orphan files from " + uploadFilePath)

    OrphanFileCleaner.listDirs(uploadFilePath).foreach(cleanOrphanFilesOneDir)

    logger.info(numOfOrphanFiles + " orphan files deleted successfully.")

    def cleanOrphanFilesOneDir(dir: File): Unit = {
      val files = OrphanFileCleaner.listFiles(dir)
      val orphanFiles = files.filter(f => !dbFileEntries.contains(f.getName) && isOlderThanDay(f))
      numOfOrphanFiles += orphanFiles.size
      orphanFiles.foreach(deleteOrphan)
    }

    def deleteOrphan(f: File) {
      try {
        Files.delete(f.toPath)
        if (logger.isTraceEnabled) logger.trace("Deleted orphan file " + f.toPath)
      } catch {
        case e: Exception =>
          // A failed delete is taken back out of the count, so the final log message reports only
          // the files actually removed.
          numOfOrphanFiles -= 1
          logger.error("Failed to delete orphan file " + f.getAbsolutePath, e)
      }
    }
  }

  def run(): Unit = {
    logger.info("Running orphan files clean up to remove files which are not registered in the database and " +
      "are older than a day from uploaded file path '" + uploadFilePath + "'.'")
    cleanOrphanFiles()
  }
}

trait IsOlderThanDay {
  def isOlderThanDay(f: File): Boolean = {
    // Compares the modification time with now minus 24 hours. A file whose lastModified returns 0
    // counts as older.
    Instant.ofEpochMilli(f.lastModified).isBefore(Instant.now.minus(1, ChronoUnit.DAYS))
  }
}
trait DBFileRetriever {
  val core: ICore
  def retrieveDBFileEntries: Set[String]
}

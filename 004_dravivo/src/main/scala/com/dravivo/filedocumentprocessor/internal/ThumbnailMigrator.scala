/*
 * Moves image thumbnails out of the old thumbs directory under the uploaded-files path and into
 * new System.Thumbnail file documents, one for each image whose old file exists. migrate does
 * nothing unless that directory exists. Otherwise it pages through all System.Image objects in
 * batches and calls migrateThumbnail for each one. It deletes the old directory only if every
 * image succeeded. Each file-system access runs inside an AccessController.doPrivileged action.
 */
package com.dravivo.filedocumentprocessor.internal

import java.io.File
import java.security.{AccessController, PrivilegedAction}

import com.google.common.io.Files
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.conf.ConfigurationImpl
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.commons.io.FileUtils

import scala.jdk.CollectionConverters._

class ThumbnailMigrator(component: LocalComponent) {

  val core = component.core
  val logger = core.getLogger("Core")
  val filesPath = core.getConfiguration().asInstanceOf[ConfigurationImpl].getUploadedFilesPath
  val oldThumbsPath = new File(filesPath, "thumbs")

  def migrate() {
    // Returning early when the old directory is absent keeps a finished migration, which deletes
    // that directory, from running again on later starts.
    if (!AccessController.doPrivileged(exists(oldThumbsPath))) return

    logger.info("Starting thumbnail migration...")

    val BATCH_SIZE = 500
    var offset = 0

    val systemContext = core.createSystemContext()
    var images: Iterable[IDravivoObject] = Nil
    var allThumbsMigrated = true
    do {
      images = core.retrieveXPathQuery(systemContext, "//System.Image", BATCH_SIZE, offset, Map.empty.asJava, 0).asScala
      images.foreach { imageObj =>
        // &= does not short-circuit, so every image is still processed after a failure, and a
        // single false keeps the flag false.
        allThumbsMigrated &= migrateThumbnail(systemContext, imageObj)
      }
      // Paging stops after the first batch smaller than 500. For example, 1,234 images give
      // batches at offsets 0, 500 and 1000, and the last one holds 234.
      offset += BATCH_SIZE
    } while (images.size == BATCH_SIZE)

    if (allThumbsMigrated) {
      deleteThumbsDirectory()
      logger.info("Successfully finished thumbnail migration.")
    } else {
      logger.warn("One or more thumbnails could not be migrated. Please fix the cause and restart to rerun migration.")
    }
  }

  private def exists(path: File) = new PrivilegedAction[Boolean] {
    override def run() = path.exists()
  }

  private def migrateThumbnail(systemContext: IContext, imageObj: IDravivoObject): Boolean = {
    // File documents are stored in sub directories of 1000 files each
    def getFileDocumentPath(filesPath: File, objectId: Long): File = {
      // For example, id 12345 under base gives base/012/12345, because the subdirectory is "0"
      // plus id / 1000 by integer division.
      new File(new File(filesPath, "0" + (objectId / 1000).toString), objectId.toString)
    }

    def mkParentDirIfNotExists(destinationDir: File) = new PrivilegedAction[Unit] {
      override def run() {
        if (!destinationDir.getParentFile.exists) destinationDir.getParentFile.mkdirs()
      }
    }

    def move(from: File, to: File) = new PrivilegedAction[Unit] {
      override def run() {
        Files.move(from, to)
      }
    }

    try {
      val oldThumbnailPath = getFileDocumentPath(oldThumbsPath, imageObj.getValue(systemContext, "__FileName__").asInstanceOf[Long])

      // An image with no old thumbnail file counts as migrated, and no object is created for it.
      if (AccessController.doPrivileged(exists(oldThumbnailPath))) {
        val thumbnailObj = core.instantiate(systemContext, "System.Thumbnail")
        thumbnailObj.setValue(systemContext, "System.Thumbnail_Image", imageObj.getId)
        val newThumbnailPath = getFileDocumentPath(filesPath, thumbnailObj.getValue(systemContext, "__FileName__").asInstanceOf[Long])

        AccessController.doPrivileged(mkParentDirIfNotExists(newThumbnailPath))
        // The move runs before the commit, so if the move throws, the new thumbnail object is
        // never committed.
        AccessController.doPrivileged(move(oldThumbnailPath, newThumbnailPath))
        core.commit(systemContext, thumbnailObj)
      }

      true

    } catch {
      // Any exception is logged with the image's name and id and returned as false, so migrate
      // keeps the old directory for a later rerun.
      case e: Exception =>
        logger.warn("Failed to migrate thumbnail for image " +
          s"'${imageObj.getValue(systemContext, "Name")}' (id: ${imageObj.getValue(systemContext, "__FileName__")})", e)
        false
    }
  }

  private def deleteThumbsDirectory() {
    def deleteDirectory(directory: File) = new PrivilegedAction[Unit] {
      override def run() {
        FileUtils.deleteDirectory(directory)
      }
    }

    try {
      AccessController.doPrivileged(deleteDirectory(oldThumbsPath))
    } catch {
      case e: Exception =>
        logger.warn("Failed to delete old 'thumbs' directory. Please fix the cause and restart to attempt again.", e)
    }
  }

}

/*
 * Reads, measures, stores and deletes the binary contents of file document objects in a storage
 * service, keyed by a value that FileDocumentUtil takes from the object. Public reads and stores
 * first check read or write access on the "Contents" member, then delegate to storage. Every write
 * goes through writeContent, which stores the stream and records the new key and size on the
 * object under a sudo context; callers commit afterwards. Image stores buffer the upload in a temp
 * file so it can be decoded, probed for metadata and re-read, rotated if needed and committed.
 * They then create, update or remove a linked System.Thumbnail object.
 */
package com.dravivo.filedocumentprocessor.internal

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.objectmanagement.{DravivoObjectMember, DravivoObjectMemberImpl}
import com.dravivo.core.conf.Configuration
import com.dravivo.filedocumentprocessor.FileDocumentProcessor
import com.dravivo.filedocumentprocessor.internal.ImageUtils.adjustOrientation
import com.dravivo.logging.ILogNode
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IDravivoObjectMember, UserException}
import org.apache.commons.io.IOUtils

import java.awt.image.BufferedImage
import java.io.{File, IOException, InputStream}
import java.nio.file.Files
import java.security.{AccessController, PrivilegedAction}
import java.util.Date
import scala.util.Using

class FileDocumentProcessorImpl(
    core: InternalCore,
    config: Configuration,
    storage: StorageService,
    runtimeConfig: MxRuntimeConfiguration
) extends FileDocumentProcessor {
  import FileDocumentProcessorImpl._

  override def getFileDocument(context: IContext, fileDocument: IDravivoObject): InputStream = {
    // Access is checked before the key lookup, so a denied caller gets the exception before
    // storage is reached.
    requireReadAccess(context, fileDocument)
    storage.retrieve(FileDocumentUtil.getKey(context, fileDocument).orNull)
  }

  override def getFileDocument(
      context: IContext,
      fileDocument: IDravivoObject,
      start: Long,
      length: Long
  ): InputStream = {
    requireReadAccess(context, fileDocument)
    storage.retrieve(
      FileDocumentUtil.getKey(context, fileDocument).orNull,
      start,
      length
    )
  }

  override def getImage(
      context: IContext,
      image: IDravivoObject,
      retrieveThumbnail: Boolean
  ): InputStream = {
    if (retrieveThumbnail) {
      // Read rights are checked on the image, not on the thumbnail. The thumbnail is then read
      // with a sudo clone, so rights on the thumbnail object itself are not checked. With no
      // thumbnail, the full image is read with the normal check.
      findThumbnailForImage(context, image).map { thumbnail =>
        requireReadAccess(context, image)
        getFileDocument(context.createSudoClone, thumbnail)
      }.getOrElse(getFileDocument(context, image))
    } else {
      getFileDocument(context, image)
    }
  }

  override def getFileDocumentFileLength(context: IContext, fileDocument: IDravivoObject): Long =
    storage.getContentLength(FileDocumentUtil.getKey(context, fileDocument).orNull)

  override def getFileDocumentStoredSize(context: IContext, fileDocument: IDravivoObject): Long =
    storage.getStoredSize(FileDocumentUtil.getKey(context, fileDocument).orNull)

  override def getImageFileLength(
      context: IContext,
      image: IDravivoObject,
      retrieveThumbnail: Boolean
  ): Long = {
    // Option(image) turns a null image into None, which the final getOrElse reports as length 0.
    val fileDocument = if (retrieveThumbnail) {
      findThumbnailForImage(context, image).orElse(Option(image))
    } else {
      Option(image)
    }
    // A missing thumbnail yields the image's own length, as getImage then serves the image.
    fileDocument.map(getFileDocumentFileLength(context, _)).getOrElse(0)
  }

  override def storeFileDocument(
      context: IContext,
      fileDocument: IDravivoObject,
      inputStream: InputStream
  ): Unit = {
    requireWriteAccess(context, fileDocument)
    // writeContent only sets attribute values, so the commit is what persists the new key and
    // size.
    writeContent(context, fileDocument, inputStream)
    core.commit(context, fileDocument)
  }

  override def storeImage(
      context: IContext,
      imageMxObj: IDravivoObject,
      content: InputStream,
      thumbnailWidth: Integer,
      thumbnailHeight: Integer
  ): Unit = {
    requireWriteAccess(context, imageMxObj)
    storeImageInternal(
      context,
      imageMxObj,
      Dimension(thumbnailWidth, thumbnailHeight),
      content
    )
  }

  override def deleteFile(context: IContext, fileDocument: IDravivoObject): Unit = {
    // When deletion is disabled in runtime configuration, nothing happens: the stored content
    // stays and the object is untouched.
    if (runtimeConfig.performDeleteFromStorage.deleteAllFiles) {
      storage.delete(FileDocumentUtil.getKey(context, fileDocument).orNull)
    }
  }

  override def findThumbnailForImage(
      context: IContext,
      image: IDravivoObject
  ): Option[IDravivoObject] = {
    // The lookup runs under a sudo clone, so thumbnails are found whatever the caller's rights.
    // Only the first match is used.
    val query = thumbnailXPathQuery(image.getId.toLong)
    val list = core.retrieveXPathQuery(context.createSudoClone, query)
    if (list.isEmpty) {
      val logger: ILogNode = core.getLogger("Core")
      if (logger.isDebugEnabled)
        logger.debug("FileDataStore:: Thumbnail not found for image " + image.getId)
      None
    } else Option(list.get(0))
  }

  private def createTempFile(inputStream: InputStream): File = {
    AccessController.doPrivileged((() => {
      // A failed copy deletes the half-written file and rethrows. deleteOnExit is a further
      // cleanup if the later deleteFile never runs.
      val file = File.createTempFile("img", "tmp", config.getTempPath)
      file.deleteOnExit()
      try Using.resource(Files.newOutputStream(file.toPath)) {
        IOUtils.copy(inputStream, _)
      } catch {
        case e: Exception => file.delete(); throw e
      }
      file
    }): PrivilegedAction[File])
  }

  private def deleteFile(file: File) = {
    AccessController.doPrivileged((() => { file.delete(); () }): PrivilegedAction[Unit])
  }

  private def storeImageInternal(
      context: IContext,
      imageMxObj: IDravivoObject,
      thumbDimension: Dimension,
      imageInputStream: InputStream
  ) = {
    // The stream is buffered to disk because it is read up to three times: by readImage, by
    // ImageMetadata.read, and again when the original bytes are stored.
    val tempFile = createTempFile(imageInputStream)
    try {
      // Decoding is lazy. It runs only when orientation must be fixed, when metadata lacks
      // dimensions and resizing is checked, or when a thumbnail is drawn. Only then can the "not
      // supported" UserException arise.
      lazy val originalBitmap = ImageUtils.readImage(tempFile).getOrElse {
        // In case we cannot read the image, we stop here.
        val imageName: String = imageMxObj.getValue(context, "Name")
        throw new UserException(
          UserException.ExceptionCategory.Custom,
          s"Image type of '$imageName' is not supported"
        )
      }
      val imgMetadata = ImageMetadata.read(tempFile)
      lazy val imgDimension = imgMetadata
        .flatMap(_.dimension)
        .getOrElse(Dimension(originalBitmap.getWidth, originalBitmap.getHeight))
      val newBitmap = imgMetadata match {
        // With an orientation that needs adjustment, the rotated bitmap is re-encoded in the
        // metadata's file type and stored instead of the uploaded bytes. It is kept so the
        // thumbnail is drawn from the rotated image.
        case Some(metadata @ ImageMetadata(_, Some(orientation), _)) if orientation.requiresAdjustment =>
          val adjustedImage = adjustOrientation(originalBitmap, orientation)
          Using.resource(ImageUtils.toInputStream(adjustedImage, metadata.fileType)) {
            writeContent(context, imageMxObj, _)
          }
          core.commit(context, imageMxObj)
          Some(adjustedImage)
        case _ =>
          // Otherwise the uploaded bytes are stored unchanged, reopened from the temp file.
          Using.resource(Files.newInputStream(tempFile.toPath)) {
            writeContent(context, imageMxObj, _)
          }
          core.commit(context, imageMxObj)
          None
      }

      // The image is committed before the thumbnail is written, so a thumbnail failure still
      // leaves the new content stored. An image within the bounds has no thumbnail: an earlier
      // one is deleted, so the image itself is served.
      if (imageNeedsResizing(thumbDimension, imgDimension)) {
        val thumbnailSource = newBitmap.getOrElse(originalBitmap)
        writeThumbnail(context, imageMxObj, thumbnailSource, thumbDimension)
      } else findThumbnailForImage(context, imageMxObj).foreach(t => core.delete(context.createSudoClone, java.util.List.of(t)))
    } catch {
      // Any Exception from the steps above, including the UserException, is wrapped. The finally
      // block removes the temp file on success and on failure.
      case ex: Exception => throw new DravivoRuntimeException(ex)
    } finally deleteFile(tempFile)
  }

  private def writeThumbnail(
      context: IContext,
      imageMxObj: IDravivoObject,
      image: BufferedImage,
      thumbDimension: Dimension
  ): Unit = {
    val sudoContext = context.createSudoClone
    val imageId = imageMxObj.getId

    // An existing thumbnail is reused. Otherwise a new System.Thumbnail is created under sudo and
    // linked to the image by its id.
    val thumbnailDocument = findThumbnailForImage(context, imageMxObj).getOrElse {
      val newDocument = core.instantiate(sudoContext, "System.Thumbnail")
      newDocument.setValue(sudoContext, "System.Thumbnail_Image", imageId)
      newDocument
    }

    // Only an IOException gets the message naming the image id. The commit uses the sudo context
    // because the thumbnail is a system object.
    try {
      Using.resource(ImageUtils.resizeToStream(image, thumbDimension)) { thumbnailInputStream =>
        writeContent(context, thumbnailDocument, thumbnailInputStream)
        core.commit(sudoContext, thumbnailDocument)
      }
    } catch {
      case exception: IOException =>
        throw new DravivoRuntimeException(
          "FileDataStore:: Error creating thumbnail for image '" + imageId + "'",
          exception
        )
    }
  }

  private def writeContent(
      context: IContext,
      fileDocument: IDravivoObject,
      inputStream: InputStream
  ) = {
    val fileDocumentContentAttribute =
      fileDocument.getMember(context, "Contents").asInstanceOf[DravivoObjectMember[_]]
    fileDocumentContentAttribute.setState(IDravivoObjectMember.MemberState.UNCHANGED)

    // The new stream is stored before the old key is deleted, so a failed store leaves the
    // previous content in place.
    val key = storage.store(inputStream)
    val fileSize = storage.getStoredSize(key)

    if (runtimeConfig.performDeleteFromStorage.deleteAllFiles) {
      // This reads the old key, which works only because __UUID__ is not overwritten until below.
      // Moving the setValue calls above this block would delete the new content.
      FileDocumentUtil.getKey(context, fileDocument).foreach { key =>
        storage.delete(key)
      }
    }

    val sudoContext = context.createSudoClone
    // System attributes are set through a sudo clone, so the caller's member rights do not block
    // recording the key, flag and size.
    fileDocument.setValue(sudoContext, "__UUID__", key)
    fileDocument.setValue(sudoContext, "HasContents", true)
    fileDocument.setValue(sudoContext, "Size", fileSize)

    if (fileDocument.hasChangedDateAttribute) {
      fileDocument.setValue(sudoContext, "changedDate", new Date)
    }
  }

}

object FileDocumentProcessorImpl {

  @throws[com.dravivo.basis.objectmanagement.member.MemberAccessDeniedException]
  private def requireReadAccess(context: IContext, fileDocument: IDravivoObject): Unit = {
    fileDocument
      .getMember(context, "Contents")
      .asInstanceOf[DravivoObjectMemberImpl[_]]
      .checkReadAccess(context)
  }

  @throws[com.dravivo.basis.objectmanagement.member.MemberAccessDeniedException]
  private def requireWriteAccess(context: IContext, fileDocument: IDravivoObject): Unit = {
    fileDocument
      .getMember(context, "Contents")
      .asInstanceOf[DravivoObjectMemberImpl[_]]
      .checkWriteAccess(context)
  }

  /**
   * For image id 42 this yields "//System.Thumbnail[System.Thumbnail_Image=42]".
   */
  private def thumbnailXPathQuery(imageId: Long): String =
    "//" + "System.Thumbnail" +
      "[" + "System.Thumbnail_Image" + "=" + imageId + "]"

  /**
   * imgDimension is by-name, so the lazy dimension and bitmap are never forced when the bound is
   * (0, 0).
   */
  private def imageNeedsResizing(
      thumbDimension: Dimension,
      imgDimension: => Dimension
  ): Boolean = thumbDimension match {
    // Resize if the original exceeds the thumbnail in either direction
    case Dimension(0, 0) => false
    // Only a height bound is given, and the width bound is derived from the image's aspect ratio.
    // For a 1000x500 image and bound (0, 100), tWidth = round(2.0 * 100) = 200. Since 500 > 100,
    // it resizes.
    case Dimension(0, height) =>
      val tHeight = height
      val tWidth: Long = (imgDimension.width.toDouble / imgDimension.height * tHeight).round
      imgDimension.height > tHeight || imgDimension.width > tWidth
    // Only a width bound is given, and the height bound is derived from the aspect ratio. For a
    // 400x800 image and bound (100, 0), tHeight = round(2.0 * 100) = 200. It resizes.
    case Dimension(width, 0) =>
      val tWidth = width
      val tHeight = (imgDimension.height.toDouble / imgDimension.width * tWidth).round
      imgDimension.height > tHeight || imgDimension.width > tWidth
    // Both bounds are fixed. An 80x60 image within (100, 75) gives false, so no thumbnail is kept.
    case Dimension(width, height) =>
      imgDimension.height > height || imgDimension.width > width
  }

}

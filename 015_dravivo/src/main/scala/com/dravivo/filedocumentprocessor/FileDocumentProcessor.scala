/*
 * Declares the operations for reading, sizing, storing and deleting the content of file and image
 * documents; every method takes the calling context and the document object, and content moves in
 * and out as InputStreams.
 */
package com.dravivo.filedocumentprocessor

import java.io.InputStream

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

trait FileDocumentProcessor {

  def getFileDocument(context: IContext, fileDocument: IDravivoObject): InputStream

  /**
   * Variant with a start and a length as Long values, so positions beyond the Int range can be
   * given.
   */
  def getFileDocument(context: IContext,
                      fileDocument: IDravivoObject,
                      start: Long,
                      length: Long): InputStream

  /**
   * The retrieveThumbnail flag picks between two streams for the same image object, and
   * getImageFileLength takes the same flag.
   */
  def getImage(context: IContext,
               fileDocument: IDravivoObject,
               retrieveThumbnail: Boolean): InputStream

  def getFileDocumentFileLength(context: IContext, fileDocument: IDravivoObject): Long

  /**
   * Kept apart from getFileDocumentFileLength so the stored size and the file length can be
   * reported as two different numbers.
   */
  def getFileDocumentStoredSize(context: IContext, fileDocument: IDravivoObject): Long

  def getImageFileLength(context: IContext,
                         image: IDravivoObject,
                         retrieveThumbnail: Boolean): Long

  def storeFileDocument(context: IContext,
                        fileDocument: IDravivoObject,
                        inputStream: InputStream): Unit

  def storeImage(context: IContext,
                 fileDocument: IDravivoObject,
                 inputStream: InputStream,
                 thumbNailWidth: Integer,
                 thumbNailHeight: Integer): Unit

  def deleteFile(context: IContext, fileDocument: IDravivoObject): Unit

  /**
   * Returns an Option, so callers must handle an image with no thumbnail object.
   */
  def findThumbnailForImage(context: IContext,
                            fileDocument: IDravivoObject): Option[IDravivoObject]
}

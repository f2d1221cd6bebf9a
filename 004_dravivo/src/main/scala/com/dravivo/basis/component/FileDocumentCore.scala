/*
 * Reads and stores file and image document content by delegating to cm.fileDocumentProcessor. The
 * type checks differ between methods. getFileDocumentContent and the stream-only store test the
 * type name against System.FileDocument through isSubClassOf. The named store uses the meta
 * object's isFileDocument flag instead, and the image methods check nothing.
 */
package com.dravivo.basis.component

import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

private[component] trait FileDocumentCore {
  this: InternalCore =>

  /**
   * The type is checked by name against System.FileDocument. Any other type raises
   * DravivoRuntimeException.
   */
  override def getFileDocumentContent(context: IContext, fileDocument: IDravivoObject) = if (isSubClassOf("System.FileDocument", fileDocument.getType)) {
    cm.fileDocumentProcessor.getFileDocument(context, fileDocument)
  } else throw new DravivoRuntimeException(s"An instance of type '${fileDocument.getType}' cannot be used to store a file document.")

  override def getImage(context: IContext, imageDocument: IDravivoObject, retrieveThumbnail: Boolean) =
    cm.fileDocumentProcessor.getImage(context, imageDocument, retrieveThumbnail)

  override def storeFileDocumentContent(context: IContext, fileDocument: IDravivoObject, input: java.io.InputStream): Unit = {
    // A failed check here throws IllegalArgumentException from require, not the
    // DravivoRuntimeException the getter raises for the same message.
    require(isSubClassOf("System.FileDocument", fileDocument.getType), s"An instance of type '${fileDocument.getType}' cannot be used to store a file document.")
    cm.fileDocumentProcessor.storeFileDocument(context, fileDocument, input)
  }

  override def storeFileDocumentContent(context: IContext, fileDocument: IDravivoObject, fileName: String, input: java.io.InputStream): Unit = {
    require(fileDocument.getMetaObject.isFileDocument, s"An instance of type '${fileDocument.getType}' cannot be used to store a file document.")
    // The name is written onto the object before the stream is stored, so it is already set even
    // if storing then fails.
    fileDocument.setValue(context, "Name", fileName)
    cm.fileDocumentProcessor.storeFileDocument(context, fileDocument, input)
  }

  override def storeImageDocumentContent(context: IContext, imageDocument: IDravivoObject, inputStream: java.io.InputStream, thumbnailWidth: Int, thumbnailHeight: Int): Unit =
    cm.fileDocumentProcessor.storeImage(context, imageDocument, inputStream, thumbnailWidth, thumbnailHeight)

}

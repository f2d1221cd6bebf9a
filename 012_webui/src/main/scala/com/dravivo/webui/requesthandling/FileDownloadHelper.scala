/*
 * Streams a file document's content to the HTTP response, choosing image or plain file storage by
 * entity type and setting type, disposition, length and cache headers before the body is copied. A
 * missing guid, a failed lookup or a non-file-document object answers 404. The DeleteAfterDownload
 * flag is read only after the whole body is written.
 */
package com.dravivo.webui.requesthandling

import java.net.{URLConnection, URLEncoder}
import java.util.Date

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.SystemModuleConstants.{FILE_DOCUMENT_DELETE, FILE_DOCUMENT_NAME, IMAGE}
import com.dravivo.filedocumentprocessor.FileDocumentProcessor
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.webui.requesthandling.FileRequestHandler.{TARGET_PARAMETER, THUMB_PARAMETER, WINDOW}
import org.apache.commons.io.IOUtils

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Sends the contents of the file document named by the "guid" parameter: inline for target
 * "window", else as an attachment; "thumb=true" sends an image's thumbnail. A request with a
 * "changedDate" names one version, which may be cached for a year. A document marked
 * DeleteAfterDownload is deleted once sent.
 */
class FileDownloadHelper(core: InternalCore, fileDocumentProcessor: FileDocumentProcessor, logger: ILogNode,
                         formatDate: Date => String, getExpiresTimeStamp: Integer => Long) {

  def handleDownload(request: IMxRuntimeRequest, response: IMxRuntimeResponse, context: ClientContext): Unit = {
    // A guid that fails to parse or retrieve, a null result and an object that is no file document
    // all become None.
    val fileDocument = Option(request.getParameter("guid")).flatMap(guid => Try(core.retrieveId(context, core.createDravivoIdentifier(guid))).toOption)
      .flatMap(Option(_)).filter(_.getMetaObject.isFileDocument)
    fileDocument match {
      case None =>
        logger.debug(s"File download of '${request.getParameter("guid")}' refused: no such file document")
        response.setStatus(404)
      case Some(file) =>
        // A null name becomes empty, and the content type then falls back to
        // application/octet-stream.
        val name = Option(file.getValue[String](context, FILE_DOCUMENT_NAME)).getOrElse("")
        // The thumb parameter counts only for images; other documents always send their full
        // content.
        val thumbnail = request.getParameter(THUMB_PARAMETER) == "true" && file.getMetaObject.isSubClassOf(IMAGE)
        val (content, length) =
          // The same thumbnail flag goes to both calls, so Content-Length matches the stream
          // actually sent.
          if (file.getMetaObject.isSubClassOf(IMAGE)) (fileDocumentProcessor.getImage(context, file, thumbnail), fileDocumentProcessor.getImageFileLength(context, file, thumbnail))
          else (fileDocumentProcessor.getFileDocument(context, file), fileDocumentProcessor.getFileDocumentFileLength(context, file))
        val disposition = if (request.getParameter(TARGET_PARAMETER) == WINDOW) "inline" else "attachment"
        response.setContentType(Option(URLConnection.guessContentTypeFromName(name)).getOrElse("application/octet-stream"))
        // URLEncoder writes spaces as "+", which the filename* form would not read as a space, so
        // they become %20: "my report.pdf" is sent as my%20report.pdf.
        response.addHeader("Content-Disposition", s"""$disposition; filename*=UTF-8''${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}""")
        response.addHeader("Content-Length", length.toString)
        if (request.getParameter("changedDate") != null) {
          response.addHeader("Cache-Control", "private, max-age=31536000")
          response.addHeader("Expires", formatDate(new Date(getExpiresTimeStamp(1))))
        } else response.addHeader("Cache-Control", "no-store")
        // The stream is closed even when copying fails; the exception then skips the deletion
        // below.
        try IOUtils.copyLarge(content, response.getOutputStream) finally content.close()
        if (Option(file.getValue[java.lang.Boolean](context, FILE_DOCUMENT_DELETE)).exists(_.booleanValue))
          // Deletion runs through a sudo clone of the context.
          core.delete(context.createSudoClone(), List(file).asJava)
    }
  }
}

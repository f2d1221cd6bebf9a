package com.dravivo.webui.requesthandling

import java.io.ByteArrayInputStream

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.SystemModuleConstants.IMAGE
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.FileRequestHandler.{MAX_FILE_SIZE_PARAMETER, THUMB_HEIGHT_PARAMETER, THUMB_WIDTH_PARAMETER}
import com.dravivo.webui.requesthandling.helpers.StateHandling
import com.dravivo.webui.requesthandling.output.{HTMLUploadOutputFactory, JSONUploadOutputFactory}

import scala.util.Try
import scala.util.control.NonFatal

/**
 * Stores the uploaded file in the file document named by "guid". The answer is JSON for
 * "output=json", else the HTML wrapper that iframe uploads read. "maxFileSize" (bytes) refuses
 * larger files with 413; images get a thumbnail of "width" x "height". The answer carries the state
 * of the stored document, such as its new version.
 */
class FileUploadHelper(protected val webUI: WebUI, core: InternalCore, buildUserInfo: IContext => String, logger: ILogNode)
  extends StateHandling {

  def handleUpload(request: IMxRuntimeRequest, response: IMxRuntimeResponse, context: ClientContext): Unit = {
    val factory = if (request.getParameter("output") == "json") new JSONUploadOutputFactory(webUI, core) else new HTMLUploadOutputFactory(core)
    val output = factory.createWriter(response)
    def intParameter(name: String) = Option(request.getParameter(name)).flatMap(p => Try(p.toLong).toOption)
    output.writeStart()
    try {
      val file = Option(request.getParameter("guid")).flatMap(guid => Option(core.retrieveId(context, core.createDravivoIdentifier(guid))))
        .filter(_.getMetaObject.isFileDocument)
      file match {
        case None => output.writeException(context, "File document not found", 404)
        case Some(document) =>
          val maxSize = intParameter(MAX_FILE_SIZE_PARAMETER)
          val in = request.getFileItemStream
          val bytes = try in.readNBytes(maxSize.map(m => (m + 1).min(Int.MaxValue - 8).toInt).getOrElse(Int.MaxValue - 8)) finally in.close()
          if (maxSize.exists(bytes.length > _)) output.writeException(context, s"File exceeds the maximum size of ${maxSize.get} bytes", 413)
          else {
            // The document joins the state as the client's objects do, so the answer sends it as stored.
            context.importState(List(document))
            val (_, state) = withState(Nil, Nil, context) {
              document.setValue(context, "Name", request.getFileItemName)
              if (document.getMetaObject.isSubClassOf(IMAGE))
                core.storeImageDocumentContent(context, document, new ByteArrayInputStream(bytes),
                  intParameter(THUMB_WIDTH_PARAMETER).getOrElse(0L).toInt, intParameter(THUMB_HEIGHT_PARAMETER).getOrElse(0L).toInt)
              else core.storeFileDocumentContent(context, document, new ByteArrayInputStream(bytes))
            }
            output.writeUploadSuccessful(context, state)
          }
      }
    } catch {
      case NonFatal(e) =>
        logger.error(s"File upload failed (${buildUserInfo(context)})", e)
        output.writeException(context, "File upload failed", 500)
    } finally output.writeEnd()
  }
}

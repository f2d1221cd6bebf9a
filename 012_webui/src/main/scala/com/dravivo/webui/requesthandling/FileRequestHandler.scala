/*
 * Serves file transfers for a client session. processRequest looks up the session, passing along
 * whether the request is an upload, and answers 401 when there is none. Otherwise it builds a
 * CLIENT ClientContext and hands the request to the upload helper or the download helper, chosen
 * by request.isFileUpload. Both helpers are created once per handler and share its core and
 * logger.
 */
package com.dravivo.webui.requesthandling

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.session.Session
import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.filedocumentprocessor.FileDocumentProcessor
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType.CLIENT
import com.dravivo.webui.internal.WebUI

/**
 * Names readable only within the requesthandling package.
 */
object FileRequestHandler {
  private[requesthandling] val WINDOW = "window"
  private[requesthandling] val MAX_FILE_SIZE_PARAMETER = "maxFileSize"
  private[requesthandling] val TARGET_PARAMETER = "target"
  private[requesthandling] val THUMB_PARAMETER = "thumb"
  private[requesthandling] val THUMB_WIDTH_PARAMETER = "width"
  private[requesthandling] val THUMB_HEIGHT_PARAMETER = "height"
}

class FileRequestHandler(core: InternalCore, fileDocumentProcessor: FileDocumentProcessor, val webUI: WebUI) extends RequestHandler {

  /**
   * Eta-expanded method references let the download helper call this handler's date formatting and
   * expiry computation each time it needs them.
   */
  private val fileDownload = new FileDownloadHelper(core, fileDocumentProcessor, logger, formatDate _, getExpiresTimeStamp _)
  private val fileUpload = new FileUploadHelper(webUI, core, buildUserInfo _, logger)

  override protected[requesthandling] def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    val session = getSessionFromRequest(request, request.isFileUpload)
    // When no session is found, the request ends with status 401 and neither helper is called.
    if (session == null) {
      response.setStatus(401)
    } else {
      handleRequest(request, response, session.asInstanceOf[Session])
    }
  }

  private def handleRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, session: Session): Unit = {
    val newContext = new ClientContext(session, false, CLIENT, false)

    if (request.isFileUpload) {
      fileUpload.handleUpload(request, response, newContext)
    } else {
      fileDownload.handleDownload(request, response, newContext)
    }
  }
}

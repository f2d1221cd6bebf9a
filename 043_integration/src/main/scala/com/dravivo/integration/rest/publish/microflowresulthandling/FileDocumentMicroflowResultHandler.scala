/*
 * Extractor that turns a microflow result typed as a file-document object into a value response
 * with the file content and a Content-Length header. It measures the file length first and only
 * then reads the content. The header is added to the microflow's own HTTP response when there is
 * one.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.http.HttpHeaders
import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.rest.publish.{ResponseType, ValueResponse}
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.storage.FileNotFoundInStorageException
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.util.{Failure, Success, Try}

object FileDocumentMicroflowResultHandler extends RestMicroflowResultHandler {
  def unapply(r: MicroflowExecutionResult): Option[ResponseType] = {
    // Non-object types and objects outside the file-document hierarchy return None, so other
    // extractors can try the result.
    if (!r.dataType.isDravivoObject || !r.integration.core.isSubClassOf(SystemModuleConstants.FILE_DOCUMENT, r.dataType.getObjectType)) {
      return None
    }

    // A value that is absent or not an ObjectValue also yields None.
    r.value.collect {
      case v: ObjectValue =>
        getBinaryResponse(v.value, r)
    }
  }

  private def getBinaryResponse(fileDocumentObject: IDravivoObject, r: MicroflowExecutionResult): ValueResponse =
    Try(r.integration.component.fileDocumentProcessor.getFileDocumentFileLength(r.context, fileDocumentObject)) match {
      case Success(length) =>
        getBinaryResponse(fileDocumentObject, length, r)
      // A file missing from storage gives an empty value response instead of an error; every other
      // failure is rethrown.
      case Failure(_: FileNotFoundInStorageException) =>
        ValueResponse(None)
      case Failure(ex) => throw ex
    }

  private def getBinaryResponse(fileDocumentObject: IDravivoObject, fileLength: Long, r: MicroflowExecutionResult): ValueResponse = {
    val fileContent = fileDocumentObject.getFileDocumentContent(r.integration.core, r.context)
    r.httpResponse match {
      case Some(response) =>
        // Keeps the microflow's status code and sets Content-Length to the measured length, e.g.
        // 2048 becomes "2048".
        ValueResponse(fileContent, response.headers.set(HttpHeaders.`Content-Length`, fileLength.toString), response.statusCode)
      case None =>
        ValueResponse(fileContent, new HttpHeaders(Vector(HttpHeaders.`Content-Length` -> fileLength.toString)))
    }
  }
}

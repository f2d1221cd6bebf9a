/*
 * Microflow action that, when the microflow runs inside a client request, reads a file object from
 * one named scope variable and queues a DownloadFileFeedback holding it and the showFileInBrowser
 * flag. execute looks for a ClientContext and hands off to addDownloadFileFeedback. In any other
 * context it does nothing, and it returns an empty Result either way.
 */
package com.dravivo.webui.actions.microflow

import com.dravivo.basis.value.DravivoValue
import com.dravivo.microflows._
import com.dravivo.modules.microflowengine.microflow._
import com.dravivo.shared.util.MiscUtils._
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.webui.feedback.DownloadFileFeedback
import com.dravivo.webui.requesthandling.ClientContext

class DownloadFileAction(
    fileVariableName: String,
    showFileInBrowser: Boolean
) extends MicroflowAction {

  override def name: String = "DownloadFile"
  override def inputConstants: Map[String, AnyRef] = Map(
    "showFileInBrowser" -> java.lang.Boolean.valueOf(showFileInBrowser)
  )

  override def inputVariableNames: Set[String] = Set(fileVariableName)

  override def execute(microflow: Microflow): Result = {
    microflow.getContext.asOptionOf[ClientContext].foreach { context =>
      addDownloadFileFeedback(context, microflow)
    }

    Result.empty
  }

  private def addDownloadFileFeedback(context: ClientContext, microflow: Microflow) {
    // Throws IllegalArgumentException when the variable is absent or its value does not convert to
    // an object. An empty file variable therefore fails the action instead of being skipped.
    val fileDocument = microflow.getScope
      .getVariable(fileVariableName)
      .flatMap(value => DravivoValue.toObject(value)) match {
      case Some(fileDocument) => fileDocument
      case None =>
        throw new IllegalArgumentException(
          s"File document for microflow variable '$fileVariableName' should not be empty when calling download file."
        )
    }

    val downloadFileFeedback =
      new DownloadFileFeedback(fileDocument, showFileInBrowser)
    context.addFeedback(downloadFileFeedback)
  }
}

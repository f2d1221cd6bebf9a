package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.IFeedback.TargetType
import com.dravivo.systemwideinterfaces.core.{IFeedback, IDravivoObject}

/**
 * This feedback allows you to send a download file request to the client from a java action.
 * @param fileDocument the file that should be downloaded.
 * @param showInBrowser a flag that determines if the download is shown in a browser window ("window")
 *                      or handled internally ("internal").
 */
class DownloadFileFeedback(fileDocument: IDravivoObject, showInBrowser: Boolean) extends Feedback {

  feedbackType = IFeedback.Type.DOWNLOAD_FILE
  targetType = TargetType.SYSTEM

  //convert long to string explicitly
  params.put("FileDocumentGuid", java.lang.Long.toString(fileDocument.getId.toLong));
  // The client gets "window" when showInBrowser is true and "internal" otherwise; these are the
  // only two values sent.
  params.put("Target", if (showInBrowser) "window" else "internal");

}

package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.IFeedback.Type
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 *  Use this feedback to push objects to the client.
 *
 * @param objectsIdsToPush the identifiers of the objects to push
 */
class PushToClientFeedback(objectsIdsToPush: Seq[IDravivoIdentifier]) extends Feedback {
  feedbackType = Type.PUSH_TO_CLIENT
  // Ids are sent as long text under "guids", and each object is also registered for sending back.
  params.put("guids", objectsIdsToPush.map(_.toLong.toString))
  objectsIdsToPush.foreach(registerObjectToSendBack(_));
}

package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.IFeedback

/**
 * Instructs the client to log the user out.
 */
class LogoutFeedback extends Feedback {
  // No parameters are sent; the type alone tells the client what to do.
  feedbackType = IFeedback.Type.LOGOUT
}

/*
 * Builds a SHOW_LOGIN feedback, setting no target type or params.
 */
package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.IFeedback

class LoginFeedback extends Feedback{
  feedbackType = IFeedback.Type.SHOW_LOGIN

}

package com.dravivo.webui.feedback

import com.dravivo.systemwideinterfaces.core.IFeedback

object CloseCallerFeedback {
  val NUMBER_OF_PAGES_TO_CLOSE = "NumberOfPagesToClose"
}

/**
 * This feedback closes the page from which the microflow is called.
 *
 * numberOfPagesToClose: the number of pages to close. Defaults to 1.
 */
class CloseCallerFeedback(numberOfPagesToClose:Int = 1) extends Feedback {
  targetType = IFeedback.TargetType.SYSTEM
  feedbackType = IFeedback.Type.CLOSE
  // The count is stored under NumberOfPagesToClose; without an argument only one page, the caller,
  // is closed.
  params.put(CloseCallerFeedback.NUMBER_OF_PAGES_TO_CLOSE, numberOfPagesToClose)
}

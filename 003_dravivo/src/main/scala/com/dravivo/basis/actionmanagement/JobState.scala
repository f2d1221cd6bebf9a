/*
 * Closed set of outcomes that BackgroundJobRegistry derives for a job once its stored entity is
 * read.
 */
package com.dravivo.basis.actionmanagement

import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.{IFeedback, UserException}

/**
  * State of a background job, as determined by the `BackgroundJobRegistry`.
  *
  */
sealed trait JobState

case class Successful(feedbackList: List[IFeedback], datavalidationList: List[DataValidationInfo]) extends JobState
/**
 * Takes precedence: chosen whenever the job's result holds any data validation entries, even if it
 * succeeded.
 */
case class DatavalidationError(feedbackList: List[IFeedback], datavalidationList: List[DataValidationInfo]) extends JobState
case class Failed(ue: Option[UserException]) extends JobState
case object Running extends JobState

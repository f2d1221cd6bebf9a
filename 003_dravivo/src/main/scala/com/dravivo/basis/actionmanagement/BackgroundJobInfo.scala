package com.dravivo.basis.actionmanagement

import java.util.concurrent.Future

import com.dravivo.basis.actionmanagement.BackgroundJobInfo.NonClientBackgroundJobId
import com.dravivo.core.ICore
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.UserException

/**
 * Storage class for all data of the background job: the core and context objects, the
 * future result and the asynchronous ID when called from the client.
 */
class BackgroundJobInfo(val core: ICore, val future: Future[_],
  val jobContext: IContext, val asyncId: Long) {

  val logger = core.getLogger("BackgroundJobInfo")

  /**
   * For jobs not started from the client; asyncId becomes NonClientBackgroundJobId, which is -1.
   */
  def this(core: ICore, future: Future[_], jobContext: IContext) = {
    this(core, future, jobContext, NonClientBackgroundJobId)
  }

  /**
   * A fresh BackgroundJobResultToJson is built on every call and given the job context plus the
   * optional user exception.
   */
  def toJson(ueo: Option[UserException]): String = {
    new BackgroundJobResultToJson(core).toJson(jobContext, ueo)
  }

}

object BackgroundJobInfo {
  /**
   * Id of background jobs which don't have an asynchronous admin, because they are not initiated
   * from the client.
   */
  val NonClientBackgroundJobId = -1l
}

/**
 * JSON field names related to the feedback object.
 */
private[actionmanagement] object FeedbackJSONFields {
  val Instructions = "instructions"
  /**
   * Same key string as ArgType; the two constants differ only by name.
   */
  val FeedbackType = "type"
  val Target = "target"
  val Args = "args"
  val ArgName = "name"
  val ArgType = "type"
  val ArgValue = "value"
}

/**
 * JSON field names related to the datavalidation response object.
 */
private[actionmanagement] object DataValidationInfoJSONFields {
  val DataValidation = "datavalidation"
  val Guid = "guid"
  val ErrorFields = "errorFields"
  val Message = "message"
  val Name = "name"
}

/**
 * JSON field names related to the UserException.
 */
private[actionmanagement] object UserExceptionJSONFields {
  val UserExc = "userexception"
}

/**
 * JSON field names related to the state of (persistent) objects.
 */
private[basis] object StateJSONFields {
  val State = "state"
  val Objects = "objects"
  val Commits = "commits"
  val Rollbacks = "rollbacks"
  val Deletes = "deletes"
}

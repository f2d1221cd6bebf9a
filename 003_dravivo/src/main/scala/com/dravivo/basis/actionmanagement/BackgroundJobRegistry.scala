package com.dravivo.basis.actionmanagement

import java.util.Date

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.systemwideinterfaces.core.{IContext, UserException, IDravivoObject}

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
  * Persists information on background jobs as `System.BackgroundJob` entities, so that their
  * status can be determined later.
  *
  * Finished `System.BackgroundJob` objects are deleted when their status is determined;
  * the `'''deleteExpired'''` method removes expired objects.
  *
  * Note that in case no client is associated with a background job, the background job is not registered.
  *
  */

object BackgroundJobRegistry {

  /**
    * Background jobs that have not finished after "this" time are considered expired.
    *
    */
  private val START_TIME_EXPIRATION_DURATION = 7.days

  /**
    * Finished background jobs are kept for "this" time, after which they are considered expired.
    *
    */
  private val END_TIME_EXPIRATION_DURATION   = 1.day

  /**
   * Deletes in one pass any job that finished more than one day ago, and any job started more than
   * seven days ago, even if it is still running.
   */
  def deleteExpired(component: LocalComponent) = {
    val oqlRequest = component.core.createOQLTextGetRequest
    oqlRequest.setQuery(
      """SELECT *
           FROM System.BackgroundJob
           WHERE
               EndTime < $END_TIME
               or StartTime < $START_TIME""")
    val parameterMap = oqlRequest.createParameterMap
    val now = System.currentTimeMillis
    // For example, with now at day 10, rows with an EndTime before day 9 or a StartTime before day
    // 3 match.
    parameterMap.put("END_TIME", new Date(now - END_TIME_EXPIRATION_DURATION.toMillis))
    parameterMap.put("START_TIME", new Date(now - START_TIME_EXPIRATION_DURATION.toMillis))
    oqlRequest.setParameters(parameterMap)
    val context = component.core.createSystemContext
    for (row <- component.core.retrieveOQLDataTable(context, oqlRequest).getRows.asScala) yield {
      try {
        component.core.delete(context, component.schemeManager.getInstance(context, row))
      }
      catch {
        // A ConnectionBusException on one row is swallowed, so the remaining rows are still
        // deleted.
        case cbe: ConnectionBusException => ()
      }
    }
  }
}

class BackgroundJobRegistry(component: LocalComponent, actionManager: ActionManager) {

  private val core = component.core

  /**
    * Defines whether a background job is relevant to a client, i.e. needs to be tracked.
    *
    */
  private def isTrackable(asyncId: Long): Boolean = asyncId != BackgroundJobInfo.NonClientBackgroundJobId
  private[actionmanagement] def isTrackable(backgroundJob: BackgroundJobInfo): Boolean = isTrackable(backgroundJob.asyncId)

  /**
    * Stores a `System.BackgroundJob` entity for the background job, if it is trackable.
    *
    */
  private[actionmanagement] def register(backgroundJob: BackgroundJobInfo): Unit = {
    // we do not register background jobs not initiated from a client
    if (!isTrackable(backgroundJob))
      // No entity is stored, so later lookups for this job through withEntity yield None.
      return ()

    val context      = core.createSystemContext
    val bgJobEntry   = core.instantiate(context, "System.BackgroundJob")
    bgJobEntry.setValue(context, "JobId"    , backgroundJob.asyncId)
    bgJobEntry.setValue(context, "StartTime", new Date)
    bgJobEntry.setValue(context, "System.BackgroundJob_Session"  , backgroundJob.jobContext.getSession.getDravivoObject.getId)
    // The lazy value is resolved on the first registration and cached afterwards. The call to head
    // throws if no System.XASInstance matches the current XASId.
    bgJobEntry.setValue(context, "System.BackgroundJob_XASInstance", xasInstanceId)
    core.commit(context, bgJobEntry)
  }

  /**
    * Reference to the entity representing the current XAS instance.
    *
    */
  private lazy val xasInstanceId = {
    val context  = core.createSystemContext
    core.retrieveXPathQuery(context, s"""//System.XASInstance[XASId ='${core.getXASId}']""").asScala.head.getId
  }

  /**
    * Retrieves the background job's corresponding `System.BackgroundJob` entity and passes it
    * to the callback function to perform additional actions upon.
    *
    * Needs to be called in the right order in case multiple actions need to be performed:
    * first 'markFinished', then 'determineStatusOf'.
    *
    */
  private def withEntity[R](backgroundJob: BackgroundJobInfo)(f: => (IContext, IDravivoObject) ⇒ R): Option[R] = {
    withEntity(backgroundJob.asyncId)(f)
  }
  private def withEntity[R](asyncId: Long)(f: => (IContext, IDravivoObject) ⇒ R): Option[R] = {
    // we do nothing for background jobs not initiated from a client
    if (!isTrackable(asyncId))
      return None

    val context         = core.createSystemContext
    // Yields None when no entity exists: the job was never registered, its status was already read
    // and deleted, or it expired.
    val bgJobEntryOption = core.retrieveXPathQuery(context, s"//System.BackgroundJob[JobId ='${asyncId}']").asScala.headOption
    bgJobEntryOption.map ( bgJobEntry => {
      f (context, bgJobEntry)
    })
  }

  private[actionmanagement] def markFinished(backgroundJob: BackgroundJobInfo, ue: Option[UserException], successful: Boolean): Unit = {
    withEntity(backgroundJob) { (context, bgJobEntry) =>
      // A non-null EndTime is what determineStatusOf treats as finished, so it must be committed
      // before a status query.
      bgJobEntry.setValue(context, "EndTime"   , new Date)
      bgJobEntry.setValue(context, "Successful", successful)
      bgJobEntry.setValue(context, "Result"    , backgroundJob.toJson(ue))
      core.commit(context, bgJobEntry)
    }
  }

  /**
    * The status is determined by our parameters 'EndTime' on the one hand, and 'Successful' & 'Result' on the other.
    *
    */
  def determineStatusOf(context: IContext, asyncId: Long): JobState = {
    /**
      * Imports the state stored with the background job into the given context and derives the job state
      * from its result.
      *
      */
    def toJobState(resultAsString: String, isSuccessful: Boolean): JobState = {
      val (feedbackList, dataValidationList, userException, stateInfo) =
        new JsonToBackgroundJobResult(component).fromJson(context, asyncId, resultAsString)

      context.internalState.importState(stateInfo.objects, stateInfo.commits, stateInfo.rollbacks, stateInfo.deletes)

      // Data validation errors take precedence over a user exception, which takes precedence over
      // the Successful flag.
      if (dataValidationList.nonEmpty)
        DatavalidationError(feedbackList, dataValidationList)
      else if (userException.isDefined)
        Failed(userException)
      else if (isSuccessful)
        Successful(feedbackList, dataValidationList)
      else
        Failed(None)
    }

    withEntity(asyncId) { (systemContext, bgJobEntry) =>
      bgJobEntry.getValue(systemContext, "EndTime") match {
        // The entity is kept, so later polls can still find it.
        case null => Running // -> no endtime yet, so background job is still running!
        case _    => {
          // The result is computed before the delete. Once the entity is deleted, a repeat call
          // for this asyncId finds no entity.
          val result =
            toJobState(
              bgJobEntry.getValue(systemContext, "Result").asInstanceOf[String],
              bgJobEntry.getValue(systemContext, "Successful").asInstanceOf[Boolean])

          // in all cases, we clean up when there is an endtime
          core.delete(systemContext, bgJobEntry)

          result
        }
      }
    }.getOrElse(Unknown)
  }
}

/*
 * Runs client-started futures in the background and stores each outcome as a System.BackgroundJob
 * object, so that a later request can poll for it. StoredAsyncActionRunner joins two helpers. The
 * converter turns a future's status and JSON, or its failure, into one string. The store commits a
 * job record when the work starts and adds EndTime and Result when that string is ready. On
 * retrieval the store finds the job by id and session and deletes it once it is no longer
 * unfinished, and the converter maps what was found back to a status and a JSON body.
 */
package com.dravivo.webui.actions.client

import com.dravivo.implicits._
import spray.json._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import com.dravivo.webui.requesthandling.ClientContext

import scala.jdk.CollectionConverters._
import com.dravivo.basis.action.Context
import com.dravivo.basis.action.system.{ClusterManagementAction, ManagementAction}
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.webui.requesthandling.helpers.{ExceptionHandling, ResponseHandling, StateHandling}
import com.dravivo.webui.{JsonUtil, WebUIException}
import com.dravivo.webui.internal.WebUI

import scala.util.{Failure, Success, Try}

class StoredAsyncActionRunner(private val webUI: WebUI) {

  private val asyncActionResultStore = new AsyncActionResultStore(webUI)
  private val asyncActionResultConverter = new AsyncActionResultConverter(webUI)

  /**
   * Returns at once. The wrapped future turns exceptions into strings too, so the job normally
   * gets a Result when it completes.
   */
  def runWithStore(asyncId: Long, context: ClientContext, f: Future[(Int, JsObject)]): Unit = {
    val storableFuture = asyncActionResultConverter.makeStorable(context, f)
    asyncActionResultStore.runWithStore(asyncId, context.getSession(), storableFuture)
  }

  def runWithStoreLegacy[R](asyncId: Long, context: ClientContext, f: Future[R]): Unit = {
    val storableFuture = asyncActionResultConverter.makeStorableLegacy(context, f)
    asyncActionResultStore.runWithStore(asyncId, context.getSession(), storableFuture)
  }

  /**
   * Retrieval has side effects: a job that is no longer unfinished is deleted, so asking again for
   * the same id yields 200 with only response.finished set to true.
   */
  def retrieve(context: ClientContext, asyncId: Long): (Int, JsObject) = {
    val storedResult = asyncActionResultStore.retrieve(context, asyncId)
    asyncActionResultConverter.extractResult(context, storedResult)
  }

  def deleteExpiredJobs(): ManagementAction = {
    asyncActionResultStore.deleteExpiredJobs()
  }
}

private class AsyncActionResultConverter(protected val webUI: WebUI) extends ResponseHandling with StateHandling {

  private val Response = "response"
  private val Body = "body"
  private val Finished = "finished"
  private val Status = "status"

  /**
   * Merged into every completed body and sent alone for unknown jobs; the client reads
   * response.finished to tell whether to keep polling.
   */
  private val FinishedResult = JsObject(Response -> JsObject(Finished -> JsTrue))
  private val UnfinishedResult = JsObject(Response -> JsObject(Finished -> JsFalse))

  //make an async future storable by serializing its results to a string
  def makeStorable(context: ClientContext, action: Future[(Int, JsObject)]): Future[String] = {
    action.map { case (status: Int, result: JsObject) => getSuccessResult(context, status, result) }
      .recover {
        // The shared exception handling supplies the status and error JSON, which are stored in
        // the same status/body shape as a success.
        case e: Exception => getExceptionResult(context, e)
        case t: Throwable => getThrowableResult(t) //catch all, so that a result is always stored
      }
  }

  def makeStorableLegacy[R](context: ClientContext, action: Future[R]): Future[String] = {
    action.map(_ => getSuccessResultLegacy(context))
      .recover {
        case e: Exception => getExceptionResult(context, e)
        case t: Throwable => getThrowableResult(t) //catch all, so that a result is always stored
      }
  }

  /**
   * The outer Option is empty when no job matched; Some(None) means the job exists without EndTime
   * or Result; Some(Some(s)) holds the stored string.
   */
  def extractResult(context: ClientContext, stored: Option[Option[String]]): (Int, JsObject) = {
    stored match {
      case None => (200, FinishedResult) //job was not found, so it is reported as finished
      case Some(None) => (200, UnfinishedResult) //job exists but not ready
      case Some(Some(bodyString)) => //job finished
        Try(bodyString.parseJson)
          .flatMap {
            case s: JsString => Failure(new WebUIException("Asynchronous call threw an uncaught exception: " + s.value))
            case o: JsObject =>
              val fields = o.fields
              // A missing status or body field throws inside flatMap, which Try turns into a
              // Failure that the recover below handles.
              val status = fields(Status).convertTo[Int](DefaultJsonProtocol.IntJsonFormat)
              // For example, a stored {"status":201,"body":{"x":1}} gives 201 and {"x":1} merged
              // with FinishedResult.
              val body = JsonUtil.mergeJsObjects(fields(Body).asJsObject, FinishedResult)
              Success((status, body))
            case _ => Failure(new WebUIException("Asynchronous call returned invalid response"))
          }
          .recover { case e: Exception => ExceptionHandling.processException(webUI, Some(context), e) }
          .get
    }
  }

  private def getSuccessResult(context: ClientContext, status: Int, result: JsObject): String =
    getStorageString(status, JsonUtil.mergeJsObjects(serializeResponse(context), result))

  private def getSuccessResultLegacy(context: ClientContext): String = getStorageString(200, serializeResponse(context))

  private def getExceptionResult(context: ClientContext, e: Exception): String = {
    val (status, jsError) = ExceptionHandling.processException(webUI, Some(context), e)
    getStorageString(status, JsonUtil.mergeJsObjects(serializeResponse(context), jsError))
  }

  /**
   * For example, status 500 and body {"e":1} become {"status":500,"body":{"e":1}}, the form that
   * extractResult parses back.
   */
  private def getStorageString(status: Int, body: JsObject): String = {
    val asyncResult = JsObject(
      Status -> JsNumber(status),
      Body -> body
    )
    asyncResult.compactPrint
  }

  /**
   * Plain text with a stack trace rather than the status/body object, so extractResult cannot read
   * a status from it.
   */
  private def getThrowableResult(t: Throwable): String = t.getMessage + " " + t.getStackTrace.mkString("", "\n", "\n")
}

private class AsyncActionResultStore(private val webUI: WebUI) {
  private val core = webUI.getRuntime.getMainComponent.core
  private val schemeManager = webUI.getRuntime.getMainComponent.schemeManager

  def runWithStore(asyncId: Long, session: com.dravivo.systemwideinterfaces.core.ISession, f: Future[String]): Unit = {
    // Job objects are created, read and deleted through a system context from core rather than
    // through the client's context.
    val sudoContext = core.createSystemContext()
    val backgroundJobObject = core.instantiate(sudoContext, "System.BackgroundJob")
    backgroundJobObject.setValue(sudoContext, "JobId", asyncId)
    backgroundJobObject.setValue(sudoContext, "StartTime", new java.util.Date())
    backgroundJobObject.setValue(sudoContext, "System.BackgroundJob_Session", session.getDravivoObject().getId())
    // Committed before waiting, so retrieve finds the job and reports it unfinished while f is
    // still running.
    core.commit(sudoContext, backgroundJobObject)
    // Runs only if f succeeds. If f failed, EndTime stays unset and the job reads as unfinished
    // until deleteExpiredJobs removes it by its StartTime.
    for {result <- f} {
      backgroundJobObject.setValue(sudoContext, "EndTime", new java.util.Date())
      backgroundJobObject.setValue(sudoContext, "Result", result)
      core.commit(sudoContext, backgroundJobObject)
    }
  }

  def retrieve(context: Context, asyncId: Long): Option[Option[String]] = {
    val sudoContext = core.createSystemContext()
    val sessionId = context.getSession().getDravivoObject().getId().toLong
    // Matching on the session id as well as the job id means a job is found only from the session
    // that started it.
    val xpathQuery = s"//System.BackgroundJob[JobId='$asyncId' and System.BackgroundJob_Session='$sessionId']"
    val backgroundJobObject: Option[IDravivoObject] = core.retrieveXPathQuery(sudoContext, xpathQuery).asScala.headOption

    if (backgroundJobObject.isEmpty) {
      // For an unknown id, the runtime request, if there is one, is marked invalid, and the caller
      // then gets None.
      context.runtimeRequest.foreach(_.markAsInvalid(context))
    }

    val result = backgroundJobObject.map { jobObj =>
      for {
        // Yields a result only when both EndTime and Result are present; otherwise the inner value
        // is None and the job counts as unfinished.
        _ <- jobObj.getTyped[java.util.Date](sudoContext, "EndTime")
        result <- jobObj.getTyped[String](sudoContext, "Result")
      } yield result
    }

    if (result != Some(None)) {
      //if result is not "Unfinished" then the async action has finished, so we can delete the job
      backgroundJobObject.foreach(obj => core.delete(sudoContext, obj))
    }
    result
  }

  def deleteExpiredJobs(): ManagementAction =
    ClusterManagementAction(core, "CleanupBackgroundJobs", "cleanup background jobs")((context: IContext) => {
      // A job is removed one day after it ended, or seven days after it started even if it never
      // finished.
      val StartTimeExpirationDuration = 7.days
      val EndTimeExpirationDuration = 1.day

      val oqlRequest = core.createOQLTextGetRequest()
      oqlRequest.setQuery(
        """SELECT *
           FROM System.BackgroundJob
           WHERE
               EndTime < $END_TIME
               or StartTime < $START_TIME""")
      val parameterMap = oqlRequest.createParameterMap()
      val now = System.currentTimeMillis()
      parameterMap.put("END_TIME", new java.util.Date(now - EndTimeExpirationDuration.toMillis))
      parameterMap.put("START_TIME", new java.util.Date(now - StartTimeExpirationDuration.toMillis))
      oqlRequest.setParameters(parameterMap)
      // Each row of the query result is turned back into an object through schemeManager, so the
      // whole set can be deleted in a single call.
      val jobs = core.retrieveOQLDataTable(context, oqlRequest).getRows.asScala.map(schemeManager.getInstance(context, _))
      try {
        core.delete(context, jobs.map(o => o: IDravivoObject).asJava)
      } catch {
        case e: ConnectionBusException => //deletion failures are ignored
      }
    })
}

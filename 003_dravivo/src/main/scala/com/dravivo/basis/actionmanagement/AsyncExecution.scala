package com.dravivo.basis.actionmanagement

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadPoolExecutor

import scala.util.Failure
import scala.util.Success
import scala.util.Try

import com.dravivo.core.ICore
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.systemwideinterfaces.core.UserException
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory
import com.dravivo.util.Exceptions

private[actionmanagement] class AsyncExecution[R](
  core: ICore,
  actionManager: ActionManager,
  threadPool: ThreadPoolExecutor,
  action: CoreAction[R],
  asyncId: Long) {

  /**
   * The wrapper is the task's callable, so the future returned by execute yields its result or
   * rethrows its exception.
   */
  private val futureTask: FutureTask[R] = new FutureTask[R](new AsyncCallableWrapper())
  private val backgroundJobInfo = new BackgroundJobInfo(core, futureTask, action.getContext(), asyncId)
  private val backgroundJobRegistry: BackgroundJobRegistry = actionManager.getBackgroundJobRegistry

  // Registration happens on construction, before execute submits the task to the pool.
  backgroundJobRegistry.register(backgroundJobInfo)

  /**
   * Submit the Callable to the threadPool for execution
   * @throws RejectedExecutionException if the job cannot get executed
   *    because the threadPool is shutting down or configured queue size
   *    has been reached.
   */
  def execute(): Future[R] = {
    threadPool.execute(futureTask)
    futureTask
  }

  private class AsyncCallableWrapper extends Callable[R] {
    def call(): R = {
      /*
       * Perform the action and administration related to the action (e.g. calling
       * markFinished()) in such a way that exceptions from the action are
       * never hidden by exceptions from the administration.
       */
      val theAction = Try(action.call())
      val ueo: Option[UserException] = theAction match {
        case Failure(t) =>
          Option(Exceptions.findException(t, classOf[UserException]))
        case Success(r) => None;
      }
      // Only data-validation user exceptions add feedback to the job context. This runs before
      // markFinished, so the feedback is already present when the job is marked finished.
      ueo filter (_.getCategory() == ExceptionCategory.DataValidation) foreach { ue =>
        backgroundJobInfo.jobContext.addDataValidation(ue.getDataValidationFeedback())
      }
      // Wrapped in Try so a failing markFinished cannot replace the action's own outcome.
      val theAdministration = Try(backgroundJobRegistry.markFinished(backgroundJobInfo, ueo, theAction.isSuccess))
      (theAction, theAdministration) match {
        case (Success(r), Success(a)) => r
        case (Success(r), Failure(t)) => throw t
        // The action's failure is thrown, and the administration failure is attached to it as
        // suppressed.
        case (Failure(t), Failure(s)) => {
          t.addSuppressed(s)
          throw t
        }
        case (Failure(t), _) => throw t
      }
    }
  }

}

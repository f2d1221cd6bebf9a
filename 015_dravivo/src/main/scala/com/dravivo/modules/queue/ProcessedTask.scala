/*
 * Archives a queue task as a processed-task record and removes old completed ones. createEntity
 * copies a fixed list of task attributes, adds finish time and duration when the task had started,
 * and sets the final status. cleanup deletes completed records whose start is older than a given
 * age.
 */
package com.dravivo.modules.queue

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value._
import com.dravivo.implicits._
import com.dravivo.implicits.DravivoObjectOps.ConvertTo._
import com.dravivo.systemwideinterfaces.core._

import java.util.Date

import scala.concurrent.duration.FiniteDuration

object ProcessedTask {
  private[queue] val Entity = "System.ProcessedQueueTask"

  private[queue] object Attr {
    val Finished = "Finished"
    val Duration = "Duration"
    val ErrorMessage = "ErrorMessage"
  }

  import Task.{Attr => TaskAttr}

  /**
   * "System.owner" is copied as well, so the record carries the task's owner.
   */
  private val taskAttributes = Seq(
    TaskAttr.Sequence,
    TaskAttr.QueueId,
    TaskAttr.QueueName,
    TaskAttr.ContextType,
    TaskAttr.ContextData,
    TaskAttr.MicroflowName,
    TaskAttr.UserActionName,
    TaskAttr.Arguments,
    TaskAttr.XASId,
    TaskAttr.ThreadId,
    TaskAttr.Created,
    TaskAttr.StartAt,
    TaskAttr.Started,
    TaskAttr.RetryCount,
    TaskAttr.ScheduledEventName,
    "System.owner"
  )

  def createEntity(core: InternalCore, task: IDravivoObject, error: Option[(Status, String)])(implicit sudoContext: IContext): IDravivoObject = {
    val entity = core.instantiate(sudoContext, Entity)
    for (attribute <- taskAttributes) {
      entity.set(attribute, task.get(attribute))
    }
    // Only runs when Started is set. For example, a start at 10:00:00.000 and a finish at
    // 10:00:02.500 give a Duration of 2500 ms.
    for (started <- task.getTyped[Date](TaskAttr.Started)) {
      val finished = DateTimeValue.now
      entity.set(Attr.Finished, finished)
      entity.set(Attr.Duration, LongValue.of(finished.get.getTime - started.getTime))
    }
    // An error supplies both the status and the message. Without one, the status is Completed and
    // no ErrorMessage is set.
    val newStatus = error match {
      case Some((status, message)) =>
        entity.set(Attr.ErrorMessage, StringValue.of(message))
        status
      case None => Status.Completed
    }
    entity.set(TaskAttr.Status, StringValue.of(newStatus.name))
    entity
  }

  /**
   * Only Completed records are deleted; records with any other status are kept whatever their age.
   * The doubled dollar sign produces a literal $status and $limit for the XPath parameters. An age
   * of one day gives a cutoff of now minus 86400000 ms.
   */
  def cleanup(core: InternalCore, age: FiniteDuration)(implicit sudoContext: IContext): Unit = {
    val ageTime = System.currentTimeMillis - age.toMillis
    core
      .deleteByXPath(core.getMetaObject(Entity))
      .withConstraint(s"[${TaskAttr.Status} = $$status and ${TaskAttr.Started} <= $$limit]")
      .withParameter("status", Status.Completed.name)
      .withParameter("limit", ageTime)
      .execute(sudoContext)
  }

}

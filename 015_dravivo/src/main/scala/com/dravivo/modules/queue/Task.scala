/*
 * Persists queued work as objects of the queued-task entity and rebuilds runnable tasks from them.
 * The companion's two factories serialize microflow or user-action arguments to JSON, store them
 * on a new entity, and record what kind of session queued the work. fromEntity reverses this,
 * choosing the subclass by whichever name attribute is set. A Task instance reads and writes its
 * queue, start time, handler, retry and scheduled-event attributes directly on that shared entity.
 * createContext later uses the recorded session kind to build the context the task runs under.
 */
package com.dravivo.modules.queue

import java.util.TimeZone

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.session.{Session, User, UserSession, VolatileSession}
import com.dravivo.basis.value._
import com.dravivo.core.internal.ICore
import com.dravivo.implicits._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import spray.json.{DefaultJsonProtocol, _}

import scala.util.{Failure, Try}

object Task {
  import DefaultJsonProtocol._

  /**
   * Entity type name passed to instantiate, and quoted in the errors from fromEntity.
   */
  val Entity = "System.QueuedTask"

  object Attr {
    val Sequence = "Sequence"
    val Status = "Status"
    val QueueId = "QueueId"
    val QueueName = "QueueName"
    val ContextType = "ContextType"
    val ContextData = "ContextData"
    val MicroflowName = "MicroflowName"
    val UserActionName = "UserActionName"
    val Arguments = "Arguments"
    val XASId = "XASId"
    val ThreadId = "ThreadId"
    val Created = "Created"
    val StartAt = "StartAt"
    val Started = "Started"
    /**
     * The constant is RetryCount, but the attribute it names is stored as "Retried".
     */
    val RetryCount = "Retried"
    val Retry = "Retry"
    val ScheduledEventName = "ScheduledEventName"
  }

  /**
   * Values written to the ContextType attribute by newEntity; createContext matches on these same
   * values, so both sides must agree.
   */
  private[queue] object ContextType {
    val System: StringValue = StringValue.of("System")
    val Anonymous: StringValue = StringValue.of("Anonymous")
    val NamedUser: StringValue = StringValue.of("User")
    val ScheduledEvent: StringValue = StringValue.of("ScheduledEvent")
  }

  /**
   * Keys of the JSON object stored in ContextData, which is written only for anonymous sessions.
   */
  private[queue] object ContextData {
    val Language = "language"
    val TimeZone = "timezone"
  }

  case class HandlerId(xasId: String, threadId: Long)

  /**
   * Arguments are serialized as a JSON object keyed by name, which is why fromEntity falls back to
   * "{}" for microflow tasks.
   */
  def apply(core: InternalCore, microflowName: String, arguments: Map[String, DravivoValue])(implicit sudoContext: IContext): Task = {
    implicit val valArgJson: JsonFormat[ValueArgument] = ValueArgument.jsonFormat(core)
    val taskArguments = MicroflowTask.taskArguments(core, microflowName, arguments)
    val argumentsJson = taskArguments.toJson(DefaultJsonProtocol.mapFormat[String, ValueArgument]).compactPrint
    val entity = newEntity(core, Attr.MicroflowName, microflowName, StringValue.of(argumentsJson))

    new MicroflowTask(microflowName, taskArguments, entity)
  }

  /**
   * Arguments are positional, so they are serialized as a JSON array; fromEntity falls back to
   * "[]" for user-action tasks.
   */
  def apply(core: InternalCore, userActionName: String, arguments: Seq[Option[DravivoValue]])(implicit sudoContext: IContext): Task = {
    implicit val valArgJson: JsonFormat[ValueArgument] = ValueArgument.jsonFormat(core)
    implicit val taskArgJson: JsonFormat[TaskArgument] = TaskArgument.jsonFormat
    val taskArguments = UserActionTask.taskArguments(core, userActionName, arguments)
    val argumentsJson = taskArguments.toJson.compactPrint
    val entity = newEntity(core, Attr.UserActionName, userActionName, StringValue.of(argumentsJson))

    new UserActionTask(userActionName, taskArguments, entity)
  }

  /**
   * Exactly one of the two name attributes must be set; having neither or both yields a Failure
   * instead of an exception.
   */
  def fromEntity(entity: IDravivoObject)(implicit sudoContext: IContext, core: ICore): Try[Task] = {
    val microflowName = entity.getTyped[String](Attr.MicroflowName)
    val userActionName = entity.getTyped[String](Attr.UserActionName)
    val argumentsJson = entity.getTyped[String](Attr.Arguments)

    (microflowName, userActionName) match {
      case (Some(name), None) => MicroflowTask(name, argumentsJson.getOrElse("{}"), entity)
      case (None, Some(name)) => UserActionTask(name, argumentsJson.getOrElse("[]"), entity)
      case (None, None) => Failure(new DravivoRuntimeException(s"$Entity does not have a microflow or user action name"))
      case (Some(m), Some(u)) => Failure(new DravivoRuntimeException(s"$Entity cannot have both a microflow and user action name: '$m' / '$u'"))
    }
  }

  /**
   * Creates the entity and records enough about the current session for createContext to rebuild a
   * matching context later.
   */
  private def newEntity(core: InternalCore, actionAttributeName: String, actionAttributeValue: String, taskArguments: StringValue)
                       (implicit sudoContext: IContext): IDravivoObject = {
    val entity = core.instantiate(sudoContext, Entity)
    entity.set(actionAttributeName, StringValue.of(actionAttributeValue))
    entity.set(Attr.Arguments, taskArguments)
    sudoContext.getSession match {
      // UserSession is tested before the broader Session case, so user sessions never fall through
      // to the System or ScheduledEvent branches.
      case session: UserSession =>
        if (session.isAnonymous) {
          entity.set(Attr.ContextType, ContextType.Anonymous)
          val language = core.getLanguage(sudoContext)
          val timezone = Option(session.getTimeZone)
          // When the session has no time zone, the map holds only the language key;
          // createAnonymousContext then leaves the rebuilt session's time zone unset.
          val contextData = Map(ContextData.Language -> language.getCode) ++ timezone.map(tz => ContextData.TimeZone -> tz.getID)
          entity.set(Attr.ContextData, StringValue.of(contextData.toJson.compactPrint))
        } else {
          // A named user needs no context data here, because createUserContext finds the user
          // through the entity's owner.
          entity.set(Attr.ContextType, ContextType.NamedUser)
        }
      case session: Session =>
        val scheduledEventSession = session.getComponent.sessionManager.getScheduledEventSession
        if (session == scheduledEventSession) {
          entity.set(Attr.ContextType, ContextType.ScheduledEvent)
        } else {
          entity.set(Attr.ContextType, ContextType.System)
        }
      case _ =>
        entity.set(Attr.ContextType, ContextType.System)
    }
    entity
  }

}

/**
 * Subclasses supply validation, duplication and execution; all other state lives on entity, so
 * these setters only take effect once that object is committed.
 */
abstract class Task(val name: String, val entity: IDravivoObject) {

  def validate(core: InternalCore)(implicit sudoContext: IContext): Option[String]

  def duplicate(core: InternalCore)(implicit sudoContext: IContext): Task

  def execute(core: InternalCore): Try[Unit]

  override def toString: String

  def setQueue(identity: QueueIdentity)(implicit sudoContext: IContext): Unit = {
    entity.set(Task.Attr.QueueId, StringValue.of(identity.id))
    entity.set(Task.Attr.QueueName, StringValue.of(identity.name))
  }

  def setStartTime(startAt: java.util.Date)(implicit sudoContext: IContext): Unit = {
    entity.set(Task.Attr.StartAt, DateTimeValue.of(startAt))
  }

  def getStartTime(implicit sudoContext: IContext): Option[java.util.Date] = {
    entity.getTyped[java.util.Date](Task.Attr.StartAt)
  }

  /**
   * Uses StartAt when present, otherwise Created; if neither is set, the final get throws
   * NoSuchElementException.
   */
  def getQueuedTime(implicit sudoContext: IContext): java.util.Date = {
    getStartTime.orElse(entity.getTyped[java.util.Date](Task.Attr.Created)).get
  }

  /**
   * Records which handler and thread took the task, marks it Running and stamps Started;
   * resetHandler clears the same four attributes and sets Idle.
   */
  def setHandler(handlerId: Task.HandlerId)(implicit sudoContext: IContext): Unit = {
    entity.set(Task.Attr.XASId, StringValue.of(handlerId.xasId))
    entity.set(Task.Attr.ThreadId, LongValue.of(handlerId.threadId))
    entity.set(Task.Attr.Status, StringValue.of(Status.Running.name))

    entity.set(Task.Attr.Started, DateTimeValue.now())
  }

  def resetHandler()(implicit sudoContext: IContext): Unit = {
    entity.set(Task.Attr.XASId, DravivoValue.empty)
    entity.set(Task.Attr.ThreadId, DravivoValue.empty)
    entity.set(Task.Attr.Status, StringValue.of(Status.Idle.name))

    entity.set(Task.Attr.Started, DravivoValue.empty)
  }

  def setScheduledEventName(eventName: String)(implicit sudoContext: IContext): Unit = {
    entity.set(Task.Attr.ScheduledEventName, StringValue.of(eventName))
  }

  def getScheduledEventName(implicit sudoContext: IContext): Option[String] = {
    entity.getTyped[String](Task.Attr.ScheduledEventName)
  }

  def setRetry(strategy: RetryStrategy)(implicit sudoContext: IContext): Unit = {
    entity.set(Task.Attr.Retry, StringValue.of(strategy.toJson(RetryStrategy.jsonFormat).compactPrint))
  }

  /**
   * Empty means no retry strategy; a stored string is parsed as JSON, and any other value type
   * throws.
   */
  def getRetry(implicit sudoContext: IContext): Option[RetryStrategy] = {
    entity.get(Task.Attr.Retry) match {
      case value: StringValue =>
        Option(value.value.parseJson.convertTo[RetryStrategy](RetryStrategy.jsonFormat))
      case value if DravivoValue.empty == value =>
        None
      case other =>
        throw new DravivoRuntimeException(s"Unsupported retry: $other")
    }
  }

  /**
   * Reads the current Long in "Retried", adds one and writes it back through update.
   */
  def incrementRetryCount()(implicit sudoContext: IContext) {
    entity.update[Long](Task.Attr.RetryCount, _ + 1)
  }

  /**
   * Rebuilds the execution context from ContextType, using a fresh system context as the
   * privileged context for lookups. An empty ContextType is treated as System.
   */
  protected def createContext(core: InternalCore): IContext = {
    implicit val systemContext: Context = core.createSystemContext
    val component = systemContext.getSession.getComponent

    entity.get(Task.Attr.ContextType) match {
      case Task.ContextType.NamedUser =>
        createUserContext(core, component)

      case Task.ContextType.Anonymous =>
        createAnonymousContext(core, component)
      case Task.ContextType.ScheduledEvent =>
        // Returns the scheduled event session's context directly, without using the system context
        // built above.
        return component.sessionManager.getScheduledEventSession.createContext

      case Task.ContextType.System | EmptyValue =>
        systemContext

      case other =>
        throw new DravivoRuntimeException(s"Unsupported user type: $other")
    }
  }

  /**
   * Resolves the user from the entity's owner. It throws if the owner is missing, the user no
   * longer exists, or the user is inactive or blocked.
   */
  private def createUserContext(core: InternalCore, component: LocalComponent)(implicit sudoContext: IContext): IContext = {
    val user = Option(entity.getOwner(sudoContext)).map { userId =>
      Option(core.retrieveId(sudoContext, userId)).map(new User(component, sudoContext, _))
        .getOrElse {
          throw new DravivoRuntimeException(s"User no longer exists: ${userId.toLong}.")
        }
    }.getOrElse {
      throw new DravivoRuntimeException("Owner field is missing.")
    }

    if (!user.isActive || user.isBlocked) {
      throw new DravivoRuntimeException(s"User is blocked or inactive: ${user.getName}.")
    }

    // A volatile session wraps the user only to produce the context returned below.
    val session = new VolatileSession(component, user)

    session.createContext
  }

  /**
   * Rebuilds a guest context from the JSON in ContextData, which must be present or the method
   * throws.
   */
  private def createAnonymousContext(core: InternalCore, component: LocalComponent)(implicit sudoContext: IContext): IContext = {
    import DefaultJsonProtocol._

    val contextData = {
      val contextJson = entity.getTyped[String](Task.Attr.ContextData).getOrElse {
        throw new DravivoRuntimeException("Context data is missing.")
      }
      contextJson.parseJson.convertTo[Map[String, String]]
    }

    val language = contextData.get(Task.ContextData.Language).flatMap { code =>
      // An unknown language code gives None here, so the guest falls back to the core's default
      // language.
      Option(component.languages.getLanguage(code))
    }
    val timezone = contextData.get(Task.ContextData.TimeZone).map(TimeZone.getTimeZone)

    // We create a new guest user, and a volatile session for that user
    val user = User.createGuestUser(component, language.getOrElse(core.getDefaultLanguage))
    val session = new VolatileSession(component, user)
    // The time zone is set only when one was recorded; otherwise the session keeps its default.
    timezone.foreach(session.setTimeZone)

    session.createContext
  }
}

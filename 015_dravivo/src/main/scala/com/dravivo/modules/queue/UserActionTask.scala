/*
 * Turns a stored task record into a call of a named model user action and runs it. The companion
 * object builds argument lists, either parsed from JSON or typed against the action's declared
 * parameters. The class then checks those arguments against the current model, copies itself onto
 * a new entity, and executes the call. Any argument that stands for the context is replaced by a
 * freshly created context only at execution time.
 */
package com.dravivo.modules.queue

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.internal.ICore
import com.dravivo.implicits._
import com.dravivo.model.javaactions.{ModelJavaAction, ModelJavaActionParameter}
import com.dravivo.modules.queue.ValueArgument._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, IDravivoObject}
import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.util.{Failure, Try}

object UserActionTask {
  /**
   * These entity attributes are copied onto the new entity by duplicate; other attributes start
   * fresh.
   */
  private val copyAttributes = Seq(
    Task.Attr.ContextType,
    Task.Attr.ContextData,
    Task.Attr.UserActionName,
    Task.Attr.Arguments,
    Task.Attr.Retry,
    Task.Attr.ScheduledEventName
  )

  /**
   * The ValueArgument format depends on core, so it is built inside the Try. Any parse or
   * conversion failure becomes a DravivoRuntimeException that quotes the raw JSON.
   */
  def apply(name: String, argumentsJson: String, entity: IDravivoObject)(implicit core: ICore): Try[UserActionTask] = {
    Try {
      implicit val format: JsonFormat[ValueArgument] = ValueArgument.jsonFormat(core)
      val arguments = argumentsJson.parseJson.convertTo[Seq[TaskArgument]]
      new UserActionTask(name, arguments, entity)
    }.recoverWith {
      case t =>  Failure(new DravivoRuntimeException(s"Error while parsing arguments JSON: $argumentsJson: ${t.getMessage}.", t))
    }
  }

  /**
   * None marks the context slot and does not consume a model type. For model types [Unknown,
   * String] and arguments [None, Some(a), Some(b)], the result is [ContextArgument, guess(a),
   * ValueArgument(b, String)]. A third Some would throw. If the action is not found, every value
   * is guessed.
   */
  def taskArguments(core: InternalCore, userActionName: String, arguments: Seq[Option[DravivoValue]]): Seq[TaskArgument] = {
    core.retrieveModelJavaAction(userActionName) match {
      case Some(javaAction) =>
        // Each supplied value consumes the next parameter type of the model action
        val modelTypes = argumentTypes(core, javaAction).iterator
        arguments map {
          case None => ContextArgument
          case Some(value) =>
            if (!modelTypes.hasNext)
              throw new DravivoRuntimeException(s"Extraneous value with undefined type: $value")
            modelTypes.next() match {
              case dt if dt.getType == IDataType.DataTypeEnum.Unknown =>
                guess(value)
              case dt =>
                ValueArgument(value, dt)
            }
        }

      case _ =>
        arguments map {
          case None => ContextArgument
          case Some(value) => guess(value)
        }
    }
  }

  /**
   * Only ModelJavaActionParameter entries are kept, in declaration order.
   */
  private def argumentTypes(core: ICore, javaAction: ModelJavaAction): Seq[IDataType] = {
    javaAction.actionParameters.collect {
      case param: ModelJavaActionParameter => core.createDataType(param.`type`)
    }
  }
}

class UserActionTask private[queue] (name: String, val taskArguments: Seq[TaskArgument], entity: IDravivoObject) extends Task(name, entity) {
  import UserActionTask._

  /**
   * Context arguments are excluded before comparison. A missing action yields None.
   */
  override def validate(core: InternalCore)(implicit sudoContext: IContext): Option[String] = core.retrieveModelJavaAction(name) flatMap { javaAction =>
    val valueArguments = taskArguments.collect { case va: ValueArgument => va }
    validateArguments(valueArguments, argumentTypes(core, javaAction))
  }

  override def duplicate(core: InternalCore)(implicit sudoContext: IContext): UserActionTask = {
    val newEntity = core.instantiate(sudoContext, Task.Entity)
    for (attribute <- copyAttributes) {
      newEntity.set(attribute, entity.get(attribute))
    }
    // The argument list is reused as is; only the entity is new.
    new UserActionTask(name, taskArguments, newEntity)
  }

  /**
   * A ValueArgument whose value is empty throws on get, and Try turns that into a Failure.
   */
  override def execute(core: InternalCore): Try[Unit] = Try {
    val context = createContext(core)
    val arguments = this.taskArguments map {
      case ContextArgument => context.asInstanceOf[AnyRef]
      case va: ValueArgument => va.value.get.asInstanceOf[AnyRef]
    }

    core.userActionCall(name).withParams(arguments: _*).execute[AnyRef](context)
  }

  override def toString: String = {
    val values = taskArguments map {
      case ContextArgument => "context"
      case va: ValueArgument => va.value.stringValue
    }
    // The result looks like task 'act(context,5)'.
    values.mkString(s"task '$name(", ",", ")'")
  }

  private def validateArguments(arguments: Seq[TaskArgument], modelTypes: Seq[IDataType]): Option[String] = {
    // A count mismatch is reported before any per-argument check.
    if (arguments.size != modelTypes.size)
      Some(s"The number of arguments of user action $name changed. Current model: ${modelTypes.size}; was ${arguments.size}.")
    else {
      val errors = (modelTypes zip arguments).zipWithIndex flatMap {
        // Positions in messages are 1-based. All errors are joined with spaces.
        case ((modelType, argument), index) => argument.validate(s"${index + 1} of user action $name", modelType)
      }
      if (errors.isEmpty) None else Some(errors.mkString(" "))
    }
  }
}

/*
 * A queued task that calls a named microflow with typed arguments stored on the task entity. The
 * companion's apply parses the arguments JSON and wraps any failure in a DravivoRuntimeException.
 * validate checks the task against the current model: the microflow must exist, and the stored
 * arguments must match its input parameters. duplicate makes a copy backed by a fresh entity.
 * execute runs the microflow in a context from createContext. The companion's taskArguments builds
 * the argument map from plain values and the model's parameter types.
 */
package com.dravivo.modules.queue

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.internal.ICore
import com.dravivo.implicits._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core._
import spray.json._

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

class MicroflowTask private[queue](name: String,
                                   val taskArguments: Map[String, ValueArgument],
                                   entity: IDravivoObject)
  extends Task(name: String, entity: IDravivoObject) {

  /**
   * Returns None when the task is still runnable, otherwise one error message. The microflow's
   * existence is checked before its input parameters are read.
   */
  override def validate(core: InternalCore)(implicit sudoContext: IContext): Option[String] =
    if(!core.getMicroflowNames.contains(name)) {
      Some(s"Microflow $name does not exist.")
    } else {
      validateArguments(taskArguments, core.getInputParameters(name).asScala.toMap)
    }

  /**
   * The new entity gets only the attributes in copyAttributes. The parsed argument map is reused
   * as it is, not re-read from the copied Arguments attribute.
   */
  override def duplicate(core: InternalCore)(implicit sudoContext: IContext): MicroflowTask = {
    val newEntity = core.instantiate(sudoContext, Task.Entity)
    for (attribute <- MicroflowTask.copyAttributes) {
      newEntity.set(attribute, entity.get(attribute))
    }
    new MicroflowTask(name, taskArguments, newEntity)
  }

  /**
   * Any exception from building the context or from the call becomes a Failure. The microflow's
   * return value is discarded.
   */
  override def execute(core: InternalCore): Try[Unit] = Try {
    val context = createContext(core)
    val arguments = taskArguments.view.mapValues(_.value).toMap
    core.microflowCall(name).withParamValues(arguments).execute[AnyRef](context)
  }

  /**
   * For example, microflow f with arguments a=1 and b=x prints as task 'f(a=1,b=x)'.
   */
  override def toString: String = {
    taskArguments
      .map { case (name, arg) => s"$name=${arg.value}" }
      .mkString(s"task '$name(", ",", ")'")
  }

  /**
   * A count mismatch is reported on its own. With equal counts, a model parameter missing from the
   * arguments implies an extra stored name, so reporting stale names is enough. For example,
   * stored {a, b} against model {a, c} gives the "no longer exists" message for b, plus a's own
   * message if it has one. Messages are joined with spaces.
   */
  private def validateArguments(arguments: Map[String, ValueArgument], modelTypes: Map[String, IDataType]): Option[String] =
    if (arguments.size != modelTypes.size) {
      Some(s"The number of arguments of microflow $name changed. Current model: ${modelTypes.size}; was ${arguments.size}.")
    } else {
      val errors = arguments.flatMap { case (paramName, argument) =>
        modelTypes.get(paramName).map(argument.validate(s"'$paramName' of microflow $name", _))
          .getOrElse(Some(s"Parameter '$paramName' of microflow $name no longer exists."))
      }
      if (errors.isEmpty) None else Some(errors.mkString(" "))
    }

}

object MicroflowTask {
  private val copyAttributes = Seq(
    Task.Attr.ContextType,
    Task.Attr.ContextData,
    Task.Attr.MicroflowName,
    Task.Attr.Arguments,
    Task.Attr.Retry,
    Task.Attr.ScheduledEventName
  )

  def apply(name: String, argumentsJson: String, entity: IDravivoObject)(implicit core: ICore): Try[MicroflowTask] = Try {
    import spray.json.DefaultJsonProtocol._
  /**
   * The ValueArgument format depends on the core, so it is built here rather than imported.
   */
  implicit val format: JsonFormat[ValueArgument] = ValueArgument.jsonFormat(core)
    val arguments = argumentsJson.parseJson.convertTo[Map[String, ValueArgument]]
    new MicroflowTask(name, arguments, entity)
  }.recoverWith {
    case exception: Throwable =>
      Failure(
        new DravivoRuntimeException(s"Error while parsing arguments JSON: $argumentsJson: ${exception.getMessage}.", exception))
  }

  /**
   * Throws rather than returning a Try. An argument name that is not among the microflow's input
   * parameters makes parameterTypes(name) throw NoSuchElementException.
   */
  def taskArguments(core: InternalCore, microflowName: String, arguments: Map[String, DravivoValue]): Map[String, ValueArgument] =
    if(!core.getMicroflowNames.contains(microflowName)) {
      throw new DravivoRuntimeException(s"Microflow does not exist: $microflowName.")
    } else {
      val parameterTypes = core.getInputParameters(microflowName).asScala
      arguments map { case (name, value) =>
        name -> ValueArgument(value, parameterTypes(name))
      }
    }

}

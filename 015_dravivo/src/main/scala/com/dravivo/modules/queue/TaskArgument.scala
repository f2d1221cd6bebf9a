/*
 * Task arguments that can be checked against a model data type. The JSON format maps JSON null to
 * ContextArgument and any other JSON to a ValueArgument through the supplied format.
 */
package com.dravivo.modules.queue

import com.dravivo.systemwideinterfaces.core.IDataType
import spray.json.{JsNull, JsValue, JsonFormat, RootJsonFormat, enrichAny}

trait TaskArgument {
  def validate(description: String, modelType: IDataType): Option[String]
}

object TaskArgument {
  /**
   * The ValueArgument format is passed in, for example ValueArgument.jsonFormat(core), because
   * reading values needs a core.
   */
  implicit def jsonFormat(implicit f: JsonFormat[ValueArgument]): JsonFormat[TaskArgument] = new RootJsonFormat[TaskArgument] {
    override def read(json: JsValue): TaskArgument = json match {
      case JsNull => ContextArgument
      case js => js.convertTo[ValueArgument](f)
    }

    override def write(argument: TaskArgument): JsValue = argument match {
      case ContextArgument => JsNull
      case arg: ValueArgument => arg.toJson(f)
    }
  }
}

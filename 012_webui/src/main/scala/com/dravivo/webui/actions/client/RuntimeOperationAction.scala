/*
 * Runs a client-requested runtime operation by its id. The operation is looked up, refused with
 * 403 when absent or not allowed for the user's roles, and its declared parameter types are turned
 * into parameter specs. It is then logged and dispatched on its type. Microflow calls and commits
 * go to the injected executors, delete, rollback and create are handled here, and every other type
 * goes to an executor registered on the web UI. Object and external actions run through usesState
 * and liftEither, and their status/JSON pair becomes an Either.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.DravivoValue
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.webui._
import com.dravivo.webui.internal.{RuntimeOperation, WebUI}
import com.dravivo.webui.jsonserialization.XASJsonProtocol._
import com.dravivo.webui.requesthandling._
import com.dravivo.basis.util.DataType
import spray.json.{JsObject, JsString, enrichAny}
import RegularClientAction.Helpers._
import QueryUtil._
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/**
 * A function from client context and request JSON to either a numeric status (Left) or a JSON
 * response body (Right).
 */
class RuntimeOperationAction(
    webUI: WebUI,
    core: InternalCore,
    schemeManager: SchemeManager,
    executeMicroflow: MicroflowRuntimeOperationExecutor,
    executeCommit: CommitExecutor
) extends ((ClientContext, JSONObject) => Either[Int, JsObject]) {
  override def apply(context: ClientContext, jsonRequest: JSONObject): Either[Int, JsObject] = {
    // org.json's getString throws when the key is absent, and this happens outside the try below,
    // so that error is not wrapped.
    val operationId = jsonRequest.getString(RuntimeOperationConstants.OPERATION_ID)

    getAccessibleOperation(context, operationId) flatMap { operation =>
      try {
        // One parameter may accept several types; names are resolved as enumerations through the
        // scheme manager, with a null lookup becoming None.
        val parameterSpecs: Seq[ParameterSpec] = (operation.parameters map {
          case (parameterName, parameterTypes) =>
            val dataTypes = parameterTypes map { DataType(_, name => Option(schemeManager.getEnumeration(name))) }
            ParameterSpec(parameterName, dataTypes)
        }).toSeq

        LogUtil.logRuntimeOperation(webUI, operation)

        operation.operationType match {
          case RuntimeOperationConstants.CALL_MICROFLOW =>
            executeMicroflow(context, jsonRequest, operation, parameterSpecs)

          // These four types are handled by executeObjectAction, whose inner match covers exactly
          // the same set.
          case RuntimeOperationConstants.COMMIT | RuntimeOperationConstants.ROLLBACK | RuntimeOperationConstants.DELETE | RuntimeOperationConstants.CREATE =>
            executeObjectAction(context, jsonRequest, operation, parameterSpecs)

          // Any other type counts as external; an unregistered type fails inside
          // executeExternalAction.
          case _ =>
            executeExternalAction(context, jsonRequest, operation, parameterSpecs)
        }
      } catch {
        // Errors from building specs or dispatching reach the caller as a WebUIException carrying
        // the original cause.
        case e: Exception => throw new WebUIException("Exception while executing runtime operation", e)
      }
    }
  }

  private def executeObjectAction(context: ClientContext, jsonRequest: JSONObject, operation: RuntimeOperation, parameterSpecs: Seq[ParameterSpec]): Either[Int, JsObject] = {
    val action = usesState(
      webUI,
      liftEither { (context: ClientContext, jsonParams: JSONObject) =>
        // Parameters are parsed for every object action, including create, which ignores them, so
        // malformed parameters still make a create fail.
        val parameterMap = parseParameters(core, context, parameterSpecs, jsonParams)
        operation.operationType match {
          case RuntimeOperationConstants.CREATE =>
            executeCreate(context, operation)

          case RuntimeOperationConstants.DELETE =>
            executeDelete(context, parameterMap)

          case RuntimeOperationConstants.ROLLBACK =>
            executeRollback(context, parameterMap)

          case RuntimeOperationConstants.COMMIT =>
            executeCommit(context, parameterMap, jsonParams)
        }
      }
    )
    // Only status 200 is success; for example (403, body) becomes Left(403) and the body is
    // dropped.
    action(context, jsonRequest) match {
      case (200, jsonResult) => Right(jsonResult)
      case (status, _)       => Left(status)
    }
  }

  private def executeExternalAction(context: ClientContext, jsonRequest: JSONObject, operation: RuntimeOperation, parameterSpecs: Seq[ParameterSpec]): Either[Int, JsObject] = {
    val action = usesState(
      webUI,
      liftEither { (context: ClientContext, jsonParams: JSONObject) =>
        // The executor is looked up before any parameter parsing, so an unknown type fails first.
        val executeExternalRuntimeOperation = webUI.getExternalRuntimeOperationExecutor(operation.operationType) getOrElse {
          throw new WebUIException("Unknown runtime operation with type %s" format (operation.operationType))
        }
        val parameterMap = parseParameters(core, context, parameterSpecs, jsonParams)
        executeExternalRuntimeOperation(context, jsonParams, operation, parameterMap)
      }
    )
    action(context, jsonRequest) match {
      case (200, jsonResult) => Right(jsonResult)
      case (status, _)       => Left(status)
    }
  }

  // Operations the current user may not execute are reported as 403
  private def getAccessibleOperation(context: ClientContext, operationId: String): Either[Int, RuntimeOperation] = {
    def executionAllowed(operation: RuntimeOperation) =
      RoleUtil.executionAllowed(webUI, context, operation.allowedUserRoleSets)

    // An existing operation that fails the role check is filtered to None, giving Left(403) just
    // as an unknown id does.
    webUI.getOperation(operationId) filter executionAllowed toRight 403
  }

  private def executeDelete(context: ClientContext, parameterMap: Map[String, DravivoValue]): Either[Int, JsObject] = {
    val objects = RuntimeOperationUtil.collectObjects(parameterMap)
    // All collected objects are deleted in one call, and the client gets an empty object back.
    core.delete(context, objects.asJava)
    Right(JsObject.empty)
  }

  private def executeCreate(context: ClientContext, operation: RuntimeOperation): Either[Int, JsObject] = {
    // The type to instantiate comes from a constant on the operation, not from the request
    // parameters.
    val objectType = RuntimeOperationUtil.getConstant(operation, RuntimeOperationConstants.OBJECT_TYPE)
    val mxObject = core.instantiate(context, objectType)
    // The new object's id is tagged as an object reference so the client reads the result as a
    // reference.
    Right(
      JsObject(
        "actionResult" -> JsObject(
          "value" -> mxObject.getId.toJson,
          "type"  -> JsString(AttributeTypeConstants.ObjectReference)
        )
      )
    )
  }

  private def executeRollback(context: ClientContext, parameterMap: Map[String, DravivoValue]): Either[Int, JsObject] = {
    val objects = RuntimeOperationUtil.collectObjects(parameterMap)
    // Unlike delete, each object is rolled back by its own call.
    objects foreach (core.rollback(context, _))
    Right(JsObject.empty)
  }
}

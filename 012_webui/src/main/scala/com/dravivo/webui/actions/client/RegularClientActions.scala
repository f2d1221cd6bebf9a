/*
 * Serves client data actions by turning JSON request parameters into core calls and spray-json
 * replies. Most actions read guids or ids from the params, build identifiers through the core and
 * retrieve the objects. When fewer objects come back than were asked for, they mark the runtime
 * request invalid through the context. Commit and validate report blocking validation outcomes as
 * Left(551) rather than throwing. Retrievals that answer with guids also record the returned
 * objects on the client context state.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.shared.util.MiscUtils
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.JSONObject
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.internal.{Configuration, WebUI}
import com.dravivo.webui.jsonserialization.{DravivoObjectConverter, XASJsonProtocol}
import com.dravivo.webui.requesthandling.ClientContext
import spray.json._

import scala.jdk.CollectionConverters._

import XASJsonProtocol.{RootJsObjectFormat, immSeqFormat, dravivoIdentifierFormat}

object RegularClientActions {
  def instantiate(core: InternalCore, context: Context, params: JSONObject): JsObject = {
    // The "objecttype" parameter is required: when it is absent, optString yields null, the Option
    // is empty and .get throws.
    val objectType = Option(params.optString("objecttype", null))
    val mxObject: IDravivoObject = core.instantiate(context, objectType.get)
    JsObject("actionResult" -> mxObject.getId.toJson)
  }

  def commit(
      core: InternalCore,
      configuration: Configuration,
      context: Context,
      params: JSONObject
  ): Either[Int, JsObject] = {
    val guids = getGuidsFromParams(params)
    // Any pending data validation whose guid is one of the requested guids blocks the whole commit
    // before anything is retrieved.
    val hasBreakingValidations = context.getDataValidationList.asScala.exists(dv => guids.contains(dv.guid.toString))
    if (hasBreakingValidations) {
      return Left(551)
    }
    val mxobjs = core.retrieveIdList(context, guids.map(core.createDravivoIdentifier(_): com.dravivo.systemwideinterfaces.core.IDravivoIdentifier).toSeq.asJava).asScala
    if (mxobjs.size != guids.size) {
      context.runtimeRequest.foreach(_.markAsInvalid(context))
      // Returned ids are rendered as decimal strings so they can be diffed against the requested
      // guid strings, e.g. requested {"5","9"} with only 5 found reports Set(9).
      val missingGuids: Set[String] = guids.diff(mxobjs.map(_.getId.toLong.toString).toSet)
      throw new DravivoRuntimeException(s"Unable to find objects for guids: $missingGuids")
    }
    // A user password change can only be committed from the client when the configuration does not
    // block it.
    if (
      configuration.blockPasswordInClientCommit && mxobjs.exists(
        RuntimeOperationUtil.isUserWithChangedPassword(context, _)
      )
    ) {
      throw new DravivoRuntimeException("Client commit action contains a User password change")
    }

    val result = core.commit(context, mxobjs.asJava)
    // An empty result for a non-empty batch is reported to the client as 551 rather than as an
    // exception; an empty batch commits and returns an empty object.
    val beforeCommitReturnedFalse = result.isEmpty && mxobjs.nonEmpty
    if (beforeCommitReturnedFalse) {
      return Left(551)
    }

    Right(JsObject.empty)
  }

  def delete(core: InternalCore, context: Context, params: JSONObject): Unit = {
    val guids = getGuidsFromParams(params).map(core.createDravivoIdentifier)
    val objs = core.retrieveIdList(context, guids.toList.map(id => id: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier).asJava)
    // Missing objects only mark the request invalid; the objects that were found are still
    // deleted.
    if (objs.size != guids.size) {
      context.runtimeRequest.foreach(_.markAsInvalid(context))
    }
    core.delete(context, objs)
  }

  def rollback(core: InternalCore, context: Context, params: JSONObject): Unit = {
    val guids = getGuidsFromParams(params).map(core.createDravivoIdentifier)
    val objs = core.retrieveIdList(context, guids.toList.map(id => id: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier).asJava)
    // As with delete, missing objects mark the request invalid and the found objects are still
    // rolled back one by one.
    if (objs.size != guids.size) {
      context.runtimeRequest.foreach(_.markAsInvalid(context))
    }
    for (o <- objs.asScala) {
      MiscUtils.ignoreResult(core.rollback(context, o))
    }
  }

  def validate(context: Context, params: JSONObject): Either[Int, JsObject] =
    if (context.getDataValidationList.isEmpty) Right(JsObject.empty) else Left(551)

  def retrieveByPath(webUI: WebUI, core: InternalCore, context: Context, params: JSONObject): JsObject = {
    val (id, path, direction, entityOpt) = (
      params.getString("id"),
      params.getString("path"),
      params.getString("direction"),
      Option(params.optString("entity", null))
    )
    val mxObject = Option(core.retrieveId(context, core.createDravivoIdentifier(id)))
    // Only the exact string "reverse" walks the path backwards; any other direction walks it
    // forwards.
    val isReverse = direction == "reverse"
    val objs = mxObject
      .map(mxObj => core.retrieveByPath(context, mxObj, path, entityOpt.orNull, isReverse).asScala.toSeq)
      .getOrElse {
        // An unknown id marks the request invalid and yields an empty result instead of failing.
        context.runtimeRequest.foreach(_.markAsInvalid(context))
        Seq()
      }
    context.asInstanceOf[ClientContext].state.addResultObjects(objs)
    JsObject("resultGuids" -> objs.map(_.getId).toJson)
  }

  def retrieveByIds(webUI: WebUI, core: InternalCore, context: Context, params: JSONObject): JsObject = {
    // Ids are deduplicated, so ["7","7"] becomes one identifier and the size check below compares
    // against one.
    val guids = ActionUtil.parseStringArray(params, "ids").map(core.createDravivoIdentifier).toSet
    if (guids.isEmpty) {
      JsObject.empty
    } else {
      val mathContext = webUI.getDecimalMathContext
      val jsonSchema = params.getJSONObject("schema")
      val (offset, amount, attributes, sort) = (
        jsonSchema.optLong("offset", -1L),
        jsonSchema.optLong("amount", -1L),
        ActionUtil.parseStringArray(jsonSchema, "attributes"),
        ActionUtil.parseSortSpec1(jsonSchema, "sort")
      )

      val objs = core
        .retrieveIdList(context, guids.toSeq.map(id => id: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier).asJava, amount.intValue(), offset.intValue(), sort.asJava)
        .asScala
        .toSeq
      if (objs.size != guids.size) {
        context.runtimeRequest.foreach(_.markAsInvalid(context))
      }
      // When attributes are requested, full object maps are returned and nothing is recorded on
      // the client state; otherwise only guids are returned and the objects are recorded.
      if (attributes.nonEmpty) {
        val mxObjectMaps = objs.map(obj => DravivoObjectConverter.convert(mathContext, context, obj, attributes.toSet))
        JsObject("mxobjects" -> mxObjectMaps.toJson)
      } else {
        context.asInstanceOf[ClientContext].state.addResultObjects(objs)
        JsObject("resultGuids" -> objs.map(_.getId).toJson)
      }
    }
  }

  def pollBackgroundJob(
      storedAsyncActionRunner: StoredAsyncActionRunner,
      context: ClientContext,
      jsonRequest: JSONObject
  ): (Int, JsObject) = {
    val jsonParams = jsonRequest.getJSONObject(ClientActionConstants.PARAMS)
    val asyncId = jsonParams.getLong(ClientActionConstants.ASYNC_ID)
    // The async id is read from the nested params object and the stored runner produces both the
    // status code and the reply body.
    storedAsyncActionRunner.retrieve(context, asyncId)
  }

  private def getGuidsFromParams(params: JSONObject): Set[String] =
    ActionUtil.parseStringArray(params, "guids").toSet
}

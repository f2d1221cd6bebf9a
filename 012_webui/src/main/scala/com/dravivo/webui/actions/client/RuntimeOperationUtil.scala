/*
 * Helpers that extract required runtime-operation inputs: object lists, GUIDs, an object's GUID
 * and named constants. Each throws an exception naming the missing key rather than returning empty
 * or null.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.action.Context
import com.dravivo.basis.value.{ListValue, DravivoValue}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberState
import org.json.JSONObject
import com.dravivo.webui.WebUIException
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.actions.client.ClientActionConstants.GUID
import com.dravivo.webui.internal.RuntimeOperation

import scala.jdk.CollectionConverters.ListHasAsScala

object RuntimeOperationUtil {
  import RuntimeOperationConstants._

  /**
   * Accepts only a ListValue under Objects; a missing key or other value type throws.
   */
  def collectObjects(parameterMap: Map[String, DravivoValue]): List[IDravivoObject] = {
    (parameterMap.get(OBJECTS) collect {
      case lv: ListValue => lv.value
    } getOrElse {
      throw new WebUIException(s"""Expected "$OBJECTS" parameter""")
    }).asScala.toList
  }

  /**
   * GUIDs come from the GUIDS string array inside the Objects JSON object; duplicates collapse in
   * the Set.
   */
  def collectGuids(jsonParams: JSONObject): Set[String] = {
    Option.when(jsonParams.has(OBJECTS)) {
      ActionUtil.parseStringArray(jsonParams.getJSONObject(OBJECTS), ClientActionConstants.GUIDS).toSet
    } getOrElse {
      throw new WebUIException(s"""Expected "$OBJECTS" parameter""")
    }
  }

  def getObjectGuidParameter(jsonParams: JSONObject): String = {
    val objectParam =
      Option(jsonParams.optJSONObject(OBJECT))
        .getOrElse(throw new DravivoRuntimeException(s"""Expected "$OBJECT" parameter"""))
    // optString with a null default yields null for an absent GUID, which Option turns into the
    // exception.
    Option(objectParam.optString(GUID, null))
      .getOrElse(throw new DravivoRuntimeException(s"""Expected "$GUID" parameter"""))
  }

  def getConstant(operation: RuntimeOperation, name: String): String = {
    operation
      .constants
      .getOrElse(name, throw new DravivoRuntimeException(s"""Couldn't find "$name" constant"""))
  }

  /**
   * The && skips the Password member lookup for objects whose meta object is not a user.
   */
  def isUserWithChangedPassword(context: Context, obj: IDravivoObject): Boolean = {
    obj.getMetaObject.isUser && obj.getMember(context, "Password").getState == MemberState.CHANGED
  }
}

/*
 * Builds the org.json objects the debugger sends: event envelopes, snapshots of paused flows with
 * typed variable descriptions, and dumps of objects with their members. createEventObject wraps a
 * paused flow through createPausedMicroflowObject, which passes the scope variables to
 * createMicroflowVariables. That method dispatches on the kind of value and shares the primitive
 * and date helpers. createDravivoObject lists an object's members through createMemberObject,
 * reading them with a sudo clone of the given context. Date-time variables and members both get a
 * UTC string and a session-time-zone string from one helper.
 */
package com.dravivo.modules.debugger.internal

import java.text.SimpleDateFormat
import java.util.Date

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.basis.value._
import com.dravivo.core.objectmanagement.member._
import com.dravivo.modules.debugger.DebuggerConstants._
import com.dravivo.modules.debugger.{DebuggerConstants, DebuggerException, PausedFlow}
import com.dravivo.modules.microflowengine.debugger.PausedMicroflowImpl
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.json.{JSONArray, JSONObject}
import com.dravivo.util.timezone.TimeZoneUtil
import scala.jdk.CollectionConverters._

object DebuggerJSONGenerator {

  /**
   * The match is the last expression, and JSONObject.put returns the same object, so each branch
   * yields eventObject. Stop and takeover events carry only EVENT_TYPE and no DATA.
   */
  def createEventObject(event: Event): JSONObject = {
    val eventObject = new JSONObject()

    event match {
      case PausedMicroflowEvent(pausedMicroflow: PausedFlow) =>
        eventObject.put(EVENT_TYPE, PAUSED_MICROFLOW)
        eventObject.put(DATA, createPausedMicroflowObject(pausedMicroflow))

      // Each debug id is written by its toString, in the order the collection iterates.
      case TerminateDebugSessionEvent(debugIds) =>
        val ids = new JSONArray()
        for (id <- debugIds) {
          ids.put(id.toString)
        }
        eventObject.put(EVENT_TYPE, TERMINATE_SESSION)
        eventObject.put(DATA, ids)
      case StopDebuggingEvent =>
        eventObject.put(EVENT_TYPE, STOP_DEBUGGING)
      case SessionTakeoverEvent =>
        eventObject.put(EVENT_TYPE, SESSION_TAKEOVER)
    }
  }

  def createPausedMicroflowObject(pausedFlow: PausedFlow): JSONObject = {
    // Map + replaces an existing entry, so a scope variable already named "currentUser" is
    // replaced by the current user's object.
    val scopeVariables = pausedFlow.scopeVariables + ("currentUser" -> DravivoValue(pausedFlow.getCurrentUserObject))
    val content = new JSONObject()
      .put(DEBUG_ID, pausedFlow.debugId)
      .put(MICROFLOW_ID, pausedFlow.flowId)
      .put(MICROFLOW_NAME, pausedFlow.flowName)
      .put(OBJECT_ID, pausedFlow.objectId)
      .put(OBJECT_NAME, pausedFlow.objectName)

    pausedFlow match {
      case microflow: PausedMicroflowImpl => {
        content.put(VARIABLES, createMicroflowVariables(scopeVariables, microflow.context))
        val metaInfo = microflow.metaInfo
        // Iteration info is added only when both keys are present. For example, metaInfo
        // {ITERATION: 2, ITERATIONS: 5} adds ITERATIONS: {CURRENT: 2, TOTAL: 5}.
        if (metaInfo.has(MicroflowImpl.ITERATION) && metaInfo.has(MicroflowImpl.ITERATIONS)) {
          val iterations = new JSONObject()
          iterations.put(CURRENT, metaInfo.getInt(MicroflowImpl.ITERATION))
          iterations.put(TOTAL, metaInfo.getInt(MicroflowImpl.ITERATIONS))
          content.put(ITERATIONS, iterations)
        }
      }
      // Any other kind of paused flow gets an empty VARIABLES object, so the key is still present.
      case _ => content.put(VARIABLES, new JSONObject())
    }

    content
  }

  private[internal] def createMicroflowVariables(variables: Map[String, DravivoValue], context: IContext): JSONObject = {
    val variablesObject = new JSONObject()

    for ((name, value) <- variables) {
      val variable = new JSONObject()

      // Empty values get type NULL and no VALUE. Objects get their id, entity and state. Lists
      // give only their size and none of their elements. Everything else must be a primitive kind,
      // or addPrimitiveTypeAndValue throws.
      value match {
        case EmptyValue =>
          variable.put(TYPE, NULL)
        case ObjectValue(v) =>
          variable.put(TYPE, OBJECT)
          addMxObjectProperties(v, variable)
        case ListValue(l) =>
          variable.put(TYPE, LIST)
          variable.put(SIZE, l.size())
        case v =>
          addPrimitiveTypeAndValue(variable, v, context)
      }

      variablesObject.put(name, variable)
    }

    variablesObject
  }

  private def addPrimitiveTypeAndValue(variable: JSONObject, obj: DravivoValue, context: IContext): JSONObject = {
    obj match {
      case StringValue(string) =>
        variable.put(TYPE, STRING)
          .put(VALUE, string)

      case LongValue(long) =>
        variable.put(TYPE, LONG)
          .put(VALUE, long)

      case BooleanValue(boolean) =>
        variable.put(TYPE, BOOLEAN)
          .put(VALUE, boolean)

      case DecimalValue(decimal) =>
        // A decimal is sent as its toString text rather than as a JSON number.
        variable.put(TYPE, DECIMAL)
          .put(VALUE, decimal.toString)

      case DateTimeValue(date) =>
        variable.put(TYPE, DATE_TIME)
        addDateTimeProperties(date, variable, context)

      case EnumerationValue(enum) =>
        variable.put(TYPE, ENUM)
        variable.put(ENUMERATION_NAME, enum.getEnumeration.getName)
        variable.put(VALUE, enum.getIdentifier)
      // Any value kind not listed here ends the whole snapshot with a runtime exception.
      case _ => throw new DravivoRuntimeException("Unknown variable type: " + obj.getClass)
    }
  }

  private def addDateTimeProperties(date: Date, jsonObject: JSONObject, context: IContext): JSONObject = {
    // Fresh formatters are made on each call, so no SimpleDateFormat instance is shared between
    // calls. VALUE is the UTC time with no offset, and SESSION_TIME is the same instant in the
    // session's zone with a numeric offset such as +0100.
    val sdfSession = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z")
    sdfSession.setTimeZone(TimeZoneUtil.getSessionTimeZone(context))
    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    sdf.setTimeZone(TimeZoneUtil.getUTCTimeZone)

    jsonObject.put(VALUE, sdf.format(date))
      .put(SESSION_TIME, sdfSession.format(date))
  }

  private def addMxObjectProperties(mxObject: IDravivoObject, jsonObject: JSONObject): JSONObject = {
    // The same three fields are used for object variables and for the header of
    // createDravivoObject.
    jsonObject.put(ID, mxObject.getId.toLong())
      .put(ENTITY, mxObject.getType)
      .put(STATE, mxObject.getState)
  }

  /**
   * A null object yields only {VALUE: NULL}. With createMembers set, a missing context throws
   * DebuggerException before any member is read.
   */
  def createDravivoObject(obj: IDravivoObject, context: Option[IContext], createMembers: Boolean, currentMicroflowName: String): JSONObject = {
    val jsonObject = new JSONObject()
    if (obj != null) {
      addMxObjectProperties(obj, jsonObject)

      if (createMembers) {
        val sudoContext = context.getOrElse(throw new DebuggerException("No context provided")).createSudoClone()
        val membersObject = new JSONObject()

        for (member <- obj.getMembers(sudoContext).asScala.values) {
          // Skip members whose virtual caller is the current microflow
          val virtualCaller = member.getVirtualCaller
          // Scala != compares the strings with equals. A member with a null virtual caller is
          // therefore kept unless currentMicroflowName is also null.
          if (virtualCaller != currentMicroflowName) {
            membersObject.put(member.getName, createMemberObject(member, sudoContext))
          }
        }

        jsonObject.put("members", membersObject)
      }
    } else
      jsonObject.put(VALUE, NULL)

    jsonObject
  }

  private[internal] def createMemberObject(member: com.dravivo.systemwideinterfaces.core.IDravivoObjectMember[_], context: IContext): JSONObject = {
    val memberObject = new JSONObject()

    // TYPE is always written. VALUE is left out when the value is null, for example an empty
    // reference from createIdObject.
    def addValue(valueType: String, value: Any) = {
      memberObject.put(TYPE, valueType)
      if (value != null) {
        memberObject.put(VALUE, value)
      }
    }

    // Date-time and decimal members set TYPE themselves so that their value can be formatted
    // first. Binary members report only their type and never their content. An enum member writes
    // ENUMERATION_NAME before its type and value.
    member match {
      case reference: DravivoObjectReference =>
        val refId = reference.getValue(context)
        addValue(REFERENCE, createIdObject(refId))
      case set: DravivoObjectReferenceSet =>
        val idArray = new JSONArray()
        val value = set.getValue(context)
        // Each referenced id becomes an id object, in the order the set iterates.
        value.asScala.foreach(refId => idArray.put(createIdObject(refId)))
        addValue(REFERENCE_SET, idArray)
      case member: DravivoDateTime =>
        memberObject.put(TYPE, DATE_TIME)
        val value = member.getValue(context)
        if (value != null) {
          addDateTimeProperties(value, memberObject, context)
        }
      case member: DravivoEnum =>
        memberObject.put(ENUMERATION_NAME, member.getEnumeration.getName)
        addValue(ENUM, member.getValue(context))
      case member: DravivoDecimal =>
        memberObject.put(TYPE, DECIMAL)
        val value = member.getValue(context)
        if (value != null) {
          memberObject.put(VALUE, value.toString)
        }
      case member: DravivoHashString =>
        addValue(HASH_STRING, member.getValue(context))
      case member: DravivoBoolean =>
        addValue(BOOLEAN, member.getValue(context))
      case member: DravivoInteger =>
        addValue(INTEGER, member.getValue(context))
      case member: DravivoLong =>
        addValue(LONG, member.getValue(context))
      case member: DravivoString =>
        addValue(STRING, member.getValue(context))
      case member: DravivoAutoNumber =>
        addValue(AUTO_NUMBER, member.getValue(context))
      case _: DravivoBinary =>
        memberObject.put(TYPE, BINARY)
      // Member kinds not matched above abort with DebuggerException and name the class.
      case _ => throw new DebuggerException("Unknown DravivoObjectMember type: " + member.getClass)
    }
    memberObject
  }

  /**
   * Returns null for a null id, so a reference with no target gets a TYPE but no VALUE.
   */
  private def createIdObject(mxId: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier): JSONObject = {
    Option(mxId).map(id => {
      new JSONObject()
        .put(DebuggerConstants.MXOBJECT_ID, id.toLong)
        .put(DebuggerConstants.TYPE, id.getObjectType)
    }).orNull
  }

  import scala.language.implicitConversions

  /**
   * Casts each member to DravivoObjectMember so getVirtualCaller can be called. A member of any
   * other class throws ClassCastException.
   */
  implicit def asDravivoObjectMember(member: com.dravivo.systemwideinterfaces.core.IDravivoObjectMember[_]): DravivoObjectMember[_] = member.asInstanceOf[DravivoObjectMember[_]]

}

/*
 * Turns a paused microflow into JSON for the debugger. The class fixes the microflow object that
 * is executing when it is built and reports the flow's identity. Its createPausedFlowObject adds
 * the scope variables, the current user and, when present, loop iteration counts. The companion
 * object does the serialization: each variable or object member is matched by kind into a JSON
 * object with a type tag and usually a value. Objects become id, entity and state, references
 * become id objects, and date-times become a UTC string plus a session-zone string. Unmatched
 * kinds throw instead of being skipped.
 */
package com.dravivo.modules.microflowengine.debugger

import java.text.SimpleDateFormat
import java.util.UUID
import java.util.Date

import scala.jdk.CollectionConverters._

import com.dravivo.basis.objectmanagement.DravivoObjectMember
import com.dravivo.basis.value._
import com.dravivo.core.objectmanagement.member._
import com.dravivo.modules.debugger.DebuggerConstants._
import com.dravivo.modules.debugger.{DebuggerException, PausedFlow}
import com.dravivo.modules.microflowengine.microflow.impl.{MicroflowImpl, MicroflowObject}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.json.{JSONArray, JSONObject}
import com.dravivo.util.timezone.TimeZoneUtil

class PausedMicroflowImpl(_debugId: UUID, microflow: MicroflowImpl) extends PausedFlow {

  /**
   * Read once here, so objectId and objectName describe the object executing at construction, not
   * whatever runs when they are called.
   */
  private val microflowObject: MicroflowObject = microflow.getCurrentlyExecutingMicroflowObject

  override def debugId: UUID = _debugId
  override def flowId: UUID = microflow.getStructure.modelMicroflowId
  override def flowName: String = {
    // For a loop, the reported name is the calling flow's name rather than the loop's own.
    if (microflow.isLoop) {
      microflow.getCallingFlowName
    } else {
      microflow.getName
    }
  }
  override def objectId: UUID = microflowObject.getId
  override def objectName: String = microflowObject.getObjectName

  override def createPausedFlowObject: JSONObject = {
    val content = super.createPausedFlowObject
    // Adding to the immutable map replaces any scope variable already named currentUser, so the
    // debugger shows the session user under that key.
    val scopeVariables = microflow.getScope.getVariables + ("currentUser" -> ObjectValue(microflow.getContext.getCurrentUserObject))
    content.put(VARIABLES, PausedMicroflowImpl.createMicroflowVariables(scopeVariables, microflow.getContext))
    val metaInfo = microflow.getMetaInfo
    // Both keys must be present; with only one of them, no ITERATIONS entry is written.
    if (metaInfo.has(MicroflowImpl.ITERATION) && metaInfo.has(MicroflowImpl.ITERATIONS)) {
      val iterations = new JSONObject()
      iterations.put(CURRENT, metaInfo.getInt(MicroflowImpl.ITERATION))
      iterations.put(TOTAL, metaInfo.getInt(MicroflowImpl.ITERATIONS))
      content.put(ITERATIONS, iterations)
    }
    content
  }
}

object PausedMicroflowImpl {

  /**
   * A null obj yields only VALUE set to NULL. Members are listed only when createMembers is true,
   * and only then is context required; a missing context throws DebuggerException.
   */
  def createDravivoObject(obj: IDravivoObject, context: Option[IContext], createMembers: Boolean, currentMicroflowName: String): JSONObject = {
    val jsonObject = new JSONObject

    if (obj != null) {
      addMxObjectProperties(obj, jsonObject)
      if (createMembers) {
        // Members are read through a sudo clone of the context.
        val sudoContext = context.getOrElse(throw new DebuggerException("No context provided")).createSudoClone
        val membersObject = new JSONObject

        // skip members whose virtual caller is the microflow currently being inspected
        obj.getMembers(sudoContext).asScala.values.
          withFilter(member => member.getVirtualCaller.orNull != currentMicroflowName).
          foreach(member => membersObject.put(member.getName, createMemberObject(member, sudoContext)))

        jsonObject.put("members", membersObject)
      }
    } else {
      jsonObject.put(VALUE, NULL)
    }
    jsonObject
  }

  private[debugger] def createMicroflowVariables(variables: Map[String, DravivoValue], context: IContext): JSONObject = {
    val variablesObject = new JSONObject

    variables.foreach {
      case (name, value) =>
        val variable = new JSONObject

        value match {
          // ObjectValue(null) must stay ahead of ObjectValue(mxObject), which would otherwise
          // match it and dereference null in addMxObjectProperties.
          case EmptyValue | ObjectValue(null) =>
            variable.put(TYPE, NULL)
          case ObjectValue(mxObject) =>
            variable.put(TYPE, OBJECT)
            addMxObjectProperties(mxObject, variable)
          case ListValue(list) =>
            // Lists report only their size; elements are not serialized.
            variable.put(TYPE, LIST).put(SIZE, list.size)
          // Any value type not matched in addPrimitiveTypeAndValue throws DravivoRuntimeException.
          case simple =>
            addPrimitiveTypeAndValue(variable, simple, context)
        }

        variablesObject.put(name, variable)
    }

    variablesObject
  }

  /**
   * Maps a member to TYPE plus VALUE. Through addValue, a null value leaves VALUE out, so an unset
   * member carries only its type. Binary members never get a value.
   */
  private[debugger] def createMemberObject(member: IDravivoObjectMember[_], context: IContext): JSONObject = {
    val memberObject = new JSONObject

    def addValue(valueType: String, value: Object) {
      memberObject.put(TYPE, valueType)
      Option(value).foreach(memberObject.put(VALUE, _))
    }

    member match {
      case mo: DravivoObjectReference => addValue(REFERENCE, createIdObject(mo.getValue(context)))
      case mol: DravivoObjectReferenceSet =>
        val idArray = new JSONArray
        mol.getValue(context).asScala.foreach(refId => idArray.put(createIdObject(refId)))
        addValue(REFERENCE_SET, idArray)
      case md: DravivoDateTime =>
        memberObject.put(TYPE, DATE_TIME)
        Option(md.getValue(context)).foreach(addDateTimeProperties(_, memberObject, context))
      // ENUMERATION_NAME is written even when the enum value is null.
      case me: DravivoEnum => memberObject.put(ENUMERATION_NAME, me.getEnumeration.getName)
        addValue(ENUM, me.getValue(context))
      case mdc: DravivoDecimal =>
        memberObject.put(TYPE, DECIMAL)
        // stripTrailingZeros and toPlainString give a plain form with no exponent, e.g. 1.500
        // becomes "1.5" and 100 becomes "100" rather than "1E+2".
        Option(mdc.getValue(context)).foreach(v => memberObject.put(VALUE, v.stripTrailingZeros.toPlainString))
      case mh: DravivoHashString => addValue(HASH_STRING, mh.getValue(context))
      case mb: DravivoBoolean => addValue(BOOLEAN, mb.getValue(context))
      case mi: DravivoInteger => addValue(INTEGER, mi.getValue(context))
      case ml: DravivoLong => addValue(LONG, ml.getValue(context))
      case ms: DravivoString => addValue(STRING, ms.getValue(context))
      case ma: DravivoAutoNumber => addValue(AUTO_NUMBER, ma.getValue(context))
      case _: DravivoBinary => memberObject.put(TYPE, BINARY)
      // Unlike createMicroflowVariables, an unknown member kind raises DebuggerException.
      case other => throw new DebuggerException(s"Unknown DravivoObjectMember type: ${other.getClass}")
    }
    memberObject
  }

  private def addPrimitiveTypeAndValue(variable: JSONObject, obj: DravivoValue, context: IContext): JSONObject = {
    obj match {
      case sv: StringValue =>
        variable.put(TYPE, STRING).put(VALUE, sv.value)
      case lv: LongValue =>
        variable.put(TYPE, LONG).put(VALUE, lv.value)
      case bv: BooleanValue =>
        variable.put(TYPE, BOOLEAN).put(VALUE, bv.value)
      case dv: DecimalValue =>
        variable.put(TYPE, DECIMAL).put(VALUE, dv.value.stripTrailingZeros.toPlainString)
      case ddv: DateTimeValue =>
        variable.put(TYPE, DATE_TIME)
        addDateTimeProperties(ddv.value, variable, context)
      case ev: EnumerationValue =>
        variable.put(TYPE, ENUM)
        variable.put(ENUMERATION_NAME, ev.value.getEnumeration.getName)
        variable.put(VALUE, ev.value.getIdentifier)
      case other => throw new DravivoRuntimeException("Unknown variable type: " + other.getClass)
    }
  }

  /**
   * Writes two renderings of one instant: VALUE in UTC without an offset, and SESSION_TIME in the
   * session time zone (UTC if none) with its offset. For 12:00 UTC and a +01:00 session, these are
   * "...12:00:00.000" and "...13:00:00.000 +0100". SimpleDateFormat is not thread-safe, so fresh
   * instances are made on each call.
   */
  private def addDateTimeProperties(date: Date, jsonObject: JSONObject, context: IContext) = {
    val sdfSession = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z")
    val timeZone = TimeZoneUtil.sessionTimeZoneOrUTC(context)
    sdfSession.setTimeZone(timeZone)

    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    sdf.setTimeZone(TimeZoneUtil.utcTimeZone)
    jsonObject
      .put(VALUE, sdf.format(date))
      .put(SESSION_TIME, sdfSession.format(date))
  }

  /**
   * The id is written as a decimal string of its long value, not as a JSON number.
   */
  private def addMxObjectProperties(mxObject: IDravivoObject, jsonObject: JSONObject): JSONObject = {
    jsonObject
      .put(ID, java.lang.Long.toString(mxObject.getId.toLong))
      .put(ENTITY, mxObject.getType)
      .put(STATE, mxObject.getState)
  }

  /**
   * A null identifier maps to null, which addValue then leaves out of a reference member.
   */
  private def createIdObject(mxId: IDravivoIdentifier): JSONObject = {
    Option(mxId).map(id => new JSONObject()
      .put(MXOBJECT_ID, java.lang.Long.toString(id.toLong))
      .put(TYPE, id.getObjectType)
    ).orNull
  }

  /**
   * Needed so getVirtualCaller can be called on members; any IDravivoObjectMember that is not a
   * DravivoObjectMember fails here with ClassCastException.
   */
  implicit def asDravivoObjectMember(member: IDravivoObjectMember[_]): DravivoObjectMember[_] = member.asInstanceOf[DravivoObjectMember[_]]

}

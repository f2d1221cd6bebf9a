/*
 * Adds implicit helpers to Dravivo objects for reading a member's content as an optional primitive
 * value and for deciding whether a member is read-only. For file documents, the "Contents" member
 * is read from the core's file storage, gated by the object's "HasContents" flag. Every other
 * member is read from the member itself. A second wrapper turns an optional object into a value,
 * using EmptyValue for None.
 */
package com.dravivo.integration.util

import com.dravivo.basis.value.{BinaryValue, EmptyValue, DravivoValue, ObjectValue, PrimitiveValue}
import com.dravivo.core.internal.ICore
import com.dravivo.core.objectmanagement.member.{DravivoBinary, DravivoString}
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember.MemberValueState
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IDravivoObjectMember}

import scala.jdk.CollectionConverters.ListHasAsScala

object DravivoObjectUtil {
  final implicit class RichDravivoObject(val dravivoObject: IDravivoObject) extends AnyVal {
    def getContent(core: ICore, context: IContext, memberName: String): Option[PrimitiveValue] = {
      getContent(core, context, dravivoObject.getMember(context, memberName))
    }

    /**
     * Routes by member name: a file document's "Contents" goes through getFileDocumentContent and
     * every other member through getValue, so a file document without content yields None.
     */
    def getContent(core: ICore, context: IContext, dravivoObjectMember: IDravivoObjectMember[_]): Option[PrimitiveValue] = {
      if (isFileDocumentContent(dravivoObjectMember.getName)) {
        getFileDocumentContent(core, context)
      } else {
        getValue(dravivoObjectMember, context)
      }
    }

    private def isFileDocumentContent(memberName: String): Boolean = {
      dravivoObject.getMetaObject.isFileDocument && memberName == "Contents"
    }

    private def isFileDocumentHasContent(memberName: String): Boolean = {
      dravivoObject.getMetaObject.isFileDocument && memberName == "HasContents"
    }

    private def isImagePublicThumbnailPath(memberName: String): Boolean = {
      dravivoObject.getMetaObject.isFileDocument && memberName == "PublicThumbnailPath"
    }

    def getFileDocumentContent(core: ICore, context: IContext): Option[BinaryValue] = {
      // The "HasContents" value is cast straight to Boolean, and the core is asked for content
      // only when it is true; a null result from the core becomes None through Option.
      if (dravivoObject.getValue(context, "HasContents").asInstanceOf[Boolean])
        Option(core.getFileDocumentContent(context, dravivoObject)).map[BinaryValue](BinaryValue.of)
      else
        None
    }

    private def getValue(dravivoObjectMember: IDravivoObjectMember[_], context: IContext): Option[PrimitiveValue] = {
      val state = dravivoObjectMember.getMemberValueState(context)

      // String and binary members are wrapped whatever their state, but any other member only when
      // its state is SET, so an unset number gives None. PrimitiveValue(...) yields the Option
      // itself.
      dravivoObjectMember match {
        case member: DravivoString => PrimitiveValue(member.getValue(context))
        case member: DravivoBinary => PrimitiveValue(member.getValue(context))
        case member if state == MemberValueState.SET => PrimitiveValue(member.getValue(context))
        case _ => None
      }
    }

    /**
     * True when any rule matches: a fixed system member name, an AutoNumber type, a virtual
     * primitive, or a file document's "HasContents" or "PublicThumbnailPath". For example,
     * "changedDate" is read-only on every object, but "HasContents" only on file documents.
     */
    def isMemberReadOnly(memberName: String): Boolean = {
      val metaPrimitive = dravivoObject.getMetaObject.getMetaPrimitive(memberName)

      DravivoObjectUtil.readOnlyMember.contains(memberName) ||
        DravivoObjectUtil.readOnlyType.contains(metaPrimitive.getType) ||
        metaPrimitive.isVirtual ||
        isFileDocumentHasContent(memberName) ||
        isImagePublicThumbnailPath(memberName)
    }

    /**
     * Converts the Java list from retrieveByPath into an immutable Scala List.
     */
    def associatedObjects(core: ICore, context: IContext, association: String, associatedEntity: String): List[IDravivoObject] = {
      core.retrieveByPath(context, dravivoObject, association, associatedEntity, false).asScala.toList
    }
  }

  final implicit class RichOptionDravivoObject(val dravivoObject: Option[IDravivoObject]) extends AnyVal {
    /**
     * None maps to EmptyValue and Some(obj) to ObjectValue.of(obj).
     */
    def toDravivoValue: DravivoValue = dravivoObject.map(ObjectValue.of).getOrElse(EmptyValue)
  }

  /**
   * Member names treated as read-only whatever their type, matched exactly by isMemberReadOnly.
   */
  private val readOnlyMember = Vector(
    "System.owner",
    "createdDate",
    "System.changedBy",
    "changedDate",
  )

  private val readOnlyType = Vector(
    PrimitiveType.AutoNumber,
  )
}

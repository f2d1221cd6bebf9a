/*
 * Applies a batch of string-encoded member changes to an object, then either commits them or rolls
 * them back. changeMembers first snapshots every named member through MemberInfo and then sets
 * each value through changeMember and setMemberValue. After that, validateObject checks the
 * changed members plus every member whose validation reads one of them. Without errors, system
 * attributes are refreshed and the context's internal state is told of the change. Otherwise every
 * snapshot is restored and a UserException carrying the collected field errors is thrown.
 */
package com.dravivo.basis.action.user

import scala.language.postfixOps

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.{DataValidationUtil, DravivoObject, DravivoObjectMember}
import com.dravivo.basis.objectmanagement.member.{DravivoHashStringImpl, DravivoObjectReferenceImpl, DravivoObjectReferenceSetImpl}
import com.dravivo.basis.objectmanagement.meta.datavalidation.AttributeValue
import com.dravivo.core.objectmanagement.{DataValidationInfo, SecurityRuntimeException}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.{DataValidationRuntimeException, IContext, IDravivoIdentifier, IDravivoObjectMember, UserException}
import com.dravivo.util.paths.AttributePath

import scala.jdk.CollectionConverters._

trait Changer {
  def component: LocalComponent
  protected val logger: ILogNode = component.core.getLogger("Core")

  protected def changeMembers(context: IContext, mxObject: DravivoObject, changes: List[(String, () => String)], forceUpdateSystemAttributes: Boolean, assumeAccessForNonExistingObjects: Boolean = false, forceStrict: Boolean): Unit = {
    val sudoContext: IContext = context.createSudoClone
    // Repeated names collapse here, but every change below is still applied in list order, so the
    // last value given for a name is the one kept.
    val changedMembers = changes.map(_._1).toSet

    // Snapshots are taken before any value is touched and are read through the sudo clone.
    val originalMemberInfos = changedMembers.map { name => MemberInfo(mxObject, sudoContext)(name) }

    val dvInfo: DataValidationInfo = new DataValidationInfo(mxObject.getId.toLong)
    // Value thunks are evaluated only here, one at a time and in list order.
    changes.foreach {
      case (name, value) => changeMember(context, mxObject, name, value(), dvInfo, assumeAccessForNonExistingObjects, forceStrict)
    }

    validateObject(context, changedMembers, mxObject, dvInfo)

    // Field errors come from both unparsable values in changeMember and failed rules in
    // validateObject.
    if (dvInfo.errorFields.isEmpty) {
      // An empty change list never refreshes system attributes, even when forced; otherwise a
      // refresh needs a real change or the force flag.
      if (changes.nonEmpty && (mxObject.isChanged || forceUpdateSystemAttributes)) {
        mxObject.updateSystemAttributes(context)
        context.internalState.onChange(mxObject)
      }
    } else {
      // Restoring before throwing puts every touched member back to its earlier value and state.
      originalMemberInfos foreach { _.restoreMember() }
      throw new UserException(dvInfo)
    }
  }

  private def changeMember(context: IContext, mxObject: DravivoObject, memberName: String, value: String, dvInfo: DataValidationInfo, assumeAccessForNonExistingObjects: Boolean, forceStrict: Boolean): Unit = {
    val entity = component.core.getMetaObject(mxObject.getType)
    require(entity != null, "entity should not be null.")

    try {
      setMemberValue(context, mxObject, memberName, value, assumeAccessForNonExistingObjects, forceStrict)
    } catch {
      // A parse failure becomes a field error only when the member is a primitive attribute. For
      // any other member it is rethrown unchanged.
      case nfe: NumberFormatException =>
        val metaPrimitive = entity.getMetaPrimitive(memberName)
        if (metaPrimitive != null) {
          dvInfo.addErrorField(memberName, getValidationMessage(context, value, metaPrimitive.getType))
        } else throw nfe
      // The message names the member, the entity and the user. System sessions show the bare user
      // name, others get the prefix "user ".
      case se: SecurityRuntimeException =>
        val userName = context.getSession.getUserName
        val userInfo = if (context.getSession.isSystemSession) userName else "user " + userName
        val message = "Changing member '%s' of '%s' by %s failed for security reasons: %s".format(memberName, entity.getName, userInfo, se.getMessage)
        throw new DravivoRuntimeException(message, se)
    }
  }

  private[user] def setMemberValue(context: IContext, mxObject: DravivoObject, memberName: String, value: String, assumeAccessForNonExistingObjects: Boolean, forceStrict: Boolean): Unit = {
    // Parsing happens once through getValueFromString. References and reference sets then go
    // through their own setValue, which takes the two access flags. A reference list becomes a
    // Set, so repeated identifiers collapse.
    def setValue[T](member: DravivoObjectMember[T], value: String): Unit = {
      val value2 = member.getValueFromString(value)
      member match {
        case ref: DravivoObjectReferenceImpl => ref.setValue(context, value2.asInstanceOf[IDravivoIdentifier], false, assumeAccessForNonExistingObjects, forceStrict)
        case set: DravivoObjectReferenceSetImpl => set.setValue(context, value2.asInstanceOf[java.util.List[IDravivoIdentifier]].asScala.toSet, false, assumeAccessForNonExistingObjects, forceStrict)
        case _ => member.setValue(context, value2, false)
      }
    }

    val member = mxObject.getMember(context, memberName)
    setValue(member, value)
  }

  /**
   * Two lookups are involved: attribute type to platform message key, then that key to an i18n key
   * through the system text mapping. A key missing from the mapping throws instead of returning a
   * fallback.
   */
  private def getValidationMessage(context: IContext, value: String, attrType: PrimitiveType): String = {
    val messageKey = attrType match {
      case PrimitiveType.DateTime => "dravivo.platform.invalid_date"
      case PrimitiveType.Integer => messageKeyForInteger(value)
      case PrimitiveType.Long => messageKeyForLong(value)
      case PrimitiveType.Decimal => "dravivo.platform.invalid_decimal"
      case _ => ""
    }
    val i18nKey = component.runtime.getModelProjectStore.getSystemTextKeyMapping.asScala.getOrElse(messageKey, {
      throw new DravivoRuntimeException("Could not find i18n key '%s' in system text library".format(messageKey))
    })

    component.core.getInternationalizedString(context, i18nKey)
  }

  /**
   * BigDecimal.exact tells overflow apart from bad format. For example, "3000000000" exceeds
   * 2147483647 and gives integer_above_max, "12.5" is in range and gives invalid_integer, and
   * "abc" fails to parse and also gives invalid_integer.
   */
  private def messageKeyForInteger(value: String): String =
    try {
      val value2 = BigDecimal.exact(value)
      if (value2 > Int.MaxValue) "dravivo.platform.integer_above_max"
      else if (value2 < Int.MinValue) "dravivo.platform.integer_below_min"
      else "dravivo.platform.invalid_integer"
    } catch {
      case _: NumberFormatException =>
        "dravivo.platform.invalid_integer"
    }

  /**
   * Same scheme as messageKeyForInteger, but checked against the Long bounds.
   */
  private def messageKeyForLong(value: String): String =
    try {
      val value2 = BigDecimal.exact(value)
      if (value2 > Long.MaxValue) "dravivo.platform.long_above_max"
      else if (value2 < Long.MinValue) "dravivo.platform.long_below_min"
      else "dravivo.platform.invalid_long"
    } catch {
      case _: NumberFormatException => "dravivo.platform.invalid_long"
    }

  def validateObject(context: IContext, changedMemberNames: Set[String], mxObject: DravivoObject, dvInfo: DataValidationInfo): Unit = {
    val sudoContext = context.createSudoClone

    /**
     * Validates a single member of the object
     *
     * @param member the member to validate
     */
    def validateMember(member: DravivoObjectMember[_]) = {
      // Validation runs in the sudo clone, and the member value is handed over as a thunk rather
      // than read up front.
      try new DataValidationUtil(component.core).validateObjectMember(sudoContext, mxObject, member, () => member.getValue(sudoContext).asInstanceOf[AnyRef])
      catch {
        // A failure is recorded instead of thrown, so the remaining members are still validated in
        // the same pass.
        case dvre: DataValidationRuntimeException => dvInfo.addErrorField(member.getName, dvre.getMessage, dvre.getFailedValidations)
      }
    }

    // For example, if a rule on Total refers to the attribute Quantity and Quantity is among the
    // changed names, then Total is validated too.
    val memberNamesWithChangedValidationDependency = {
      for {
        validation <- mxObject.getMetaObject.getDataValidations.asScala
        if validation.referencedValues collect { case value: AttributeValue => AttributePath.attributeName(value.attribute) } exists (changedMemberNames contains)
      } yield validation.getMetaPrimitive.getName
    }

    val namesOfMembersToValidate = memberNamesWithChangedValidationDependency ++ changedMemberNames

    namesOfMembersToValidate foreach { memberName => validateMember(mxObject.getMember(sudoContext, memberName)) }
  }

  /**
   * The value and state are captured once, when the instance is created, and restoreMember writes
   * both back.
   */
  private class MemberInfo(mxObject: DravivoObject, member: DravivoObjectMember[Any], sudoContext: IContext) {
    private val originalValue: Any = member.getValue(sudoContext)

    private val originalState: IDravivoObjectMember.MemberState = member.getState

    def restoreMember(): Unit = {
      // The Password path casts the member to DravivoHashStringImpl.
      if (mxObject.getMetaObject.isUser) {
        val isPasswordMember = member.getName == "Password"
        val originalValueIsNull = originalValue == null

        // a hashed password can't be restored through setValue with null
        if (isPasswordMember && originalValueIsNull) member.asInstanceOf[DravivoHashStringImpl].setValueToNull()
        else member.setValue(sudoContext, originalValue, false)
      } else member.setValue(sudoContext, originalValue, false)

      // State is set last, so whatever state the value write left behind is overwritten with the
      // captured one.
      member setState originalState
    }
  }

  private object MemberInfo {
    /**
     * The curried signature lets changeMembers partially apply the object and context, then map it
     * over the names.
     */
    def apply(mxObject: DravivoObject, sudoContext: IContext)(name: String): MemberInfo = {
      val member = mxObject.getMember(sudoContext, name)
      new MemberInfo(mxObject, member.asInstanceOf[DravivoObjectMember[Any]], sudoContext)
    }
  }
}

/*
 * Keeps a password-like member whose stored value is always a hash produced by HashInfo. The
 * HashInfo is kept beside it for verifyValue and getUnhashedValue. The empty flag records whether
 * the last unhashed input was blank, since the hash of a blank string is not itself blank. Setters
 * and verifyValue lock the instance. equals and hashCode take the empty flag into account.
 */
package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.basis.session.SystemSession
import com.dravivo.core.objectmanagement.member.DravivoHashString
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.util.hash.HashInfo
import org.apache.commons.lang3.StringUtils

import scala.util.Using

/**
 * hashInfo stays None until a value or hash is set; the auxiliary constructor starts empty as
 * true.
 */
class DravivoHashStringImpl(memberInit: MemberInit[String], private var hashInfo: Option[HashInfo], private var empty: Boolean)
  extends DravivoObjectMemberImpl[String](memberInit) with DravivoHashString
{
  def this(name: String, virtualActionName: Option[String] = None) = {
    this(new MemberInit[String](name, virtualActionName), None, true)
  }

  override def setInitialValue(unhashed: String): Unit = this.synchronized {
    // Using.resource closes the system session even when the strength check throws.
    Using.resource(new SystemSession(getComponent)) { systemSession =>
      passwordStrengthVerifier.verify(getMxObject, getName, unhashed, systemSession.createContext)
      val newHashInfo = HashInfo.getInstanceByUnhashedValue(getComponent.configuration, unhashed)
      // The hash is stored before hashInfo and empty change, so a throw from the verifier or the
      // base setter leaves both fields as they were.
      super.setInitialValue(newHashInfo.hashedValue)
      hashInfo = Some(newHashInfo)
      empty = StringUtils.isBlank(unhashed)
    }
  }

  override def setValue(context: IContext, unhashed: String): Unit = this.synchronized {
    setValue(context, unhashed, true)
  }

  override def setValue(context: IContext, unhashed: String, performValidation: Boolean): Unit = this.synchronized {
    checkWriteAccess(context)
    passwordStrengthVerifier.verify(getMxObject, getName, unhashed, context)

    // empty is saved so a RuntimeException from the base setter can restore it. hashInfo is
    // assigned only after success, so it needs no rollback.
    val oldEmpty = empty
    val newHashInfo = HashInfo.getInstanceByUnhashedValue(getComponent.configuration, unhashed)
    try {
      // empty is set before the base call, so any isEmpty read made during that call sees the new
      // state.
      empty = StringUtils.isBlank(unhashed)
      super.setValue(context, newHashInfo.hashedValue, performValidation)
      hashInfo = Some(newHashInfo)
    } catch {
      case e: RuntimeException =>
        empty = oldEmpty
        throw e
    }
  }

  /**
   * Sets the initial password for a new object by a hash value. Since the password is hashed, there is no way to check
   * the quality, so use with caution!
   *
   * @param hashedValue The hashed value to set as the initial password.
   */
  def setInitialHash(hashedValue: String): Unit = this.synchronized {
    // empty is left as it was, because a hash alone cannot show whether the source text was blank.
    val newHashInfo = HashInfo.getInstanceByHashedValue(hashedValue)
    super.setInitialValue(newHashInfo.hashedValue)
    hashInfo = Some(newHashInfo)
  }

  /**
   * Sets the password hash to the given hash value without checking password quality. Use with caution.
   *
   * @param context     The context to execute the operation in.
   * @param hashedValue The hashed value to set.
   */
  @deprecated
  override def setHash(context: IContext, hashedValue: String): Unit = this.synchronized {
    setHashUnsafe(context, hashedValue)
  }

  def setHashUnsafe(context: IContext, hashedValue: String): Unit = this.synchronized {
    checkWriteAccess(context)
    val newHashInfo = HashInfo.getInstanceByHashedValue(hashedValue)
    // Validation is turned off and no strength check runs, since only the hash is known.
    super.setValue(context, newHashInfo.hashedValue, false)
    hashInfo = Some(newHashInfo)
  }

  def setValueToNull(): Unit = this.synchronized {
    // This writes the field directly, with no access check and no base setter.
    value = null
    hashInfo = None
    empty = true
  }

  override def verifyValue(context: IContext, unhashedValue: String): Boolean = this.synchronized {
    checkReadAccess(context)
    (hashInfo, Option(unhashedValue)) match {
      // A null or empty candidate never matches, even when the stored hash came from blank input.
      case (Some(hash), Some(value)) if value.nonEmpty => hash.verify(value)
      case _ => false
    }
  }

  override def getValueFromString(stringValue: String): String = stringValue

  override def getUnhashedValue(context: IContext): String = {
    checkReadAccess(context)
    // This gives null when no hash has been set or the HashInfo holds no unhashed text.
    hashInfo.flatMap(_.unhashedValue).orNull
  }

  override def isEmpty(): Boolean = empty

  override def equals(that: Any): Boolean = that match {
    // Two instances are equal only when their empty flags match and the base comparison agrees.
    case other: DravivoHashStringImpl => (this eq other) || (isEmpty == other.isEmpty && super.equals(that))
    case _ => false
  }

  /**
   * Mixing in the empty flag keeps hashCode consistent with equals.
   */
  override def hashCode(): Int = 31 * super.hashCode + (if (isEmpty) 1 else 0)

  protected def passwordStrengthVerifier: PasswordStrengthVerifier = {
    // A new verifier is built on each call.
    new PasswordStrengthVerifier(getComponent.i18nModule, getComponent.projectStore)
  }

  override protected def copyWithMemberInit(memberInit: MemberInit[String]): DravivoHashStringImpl = {
    // The copy shares the same HashInfo instance and empty flag.
    new DravivoHashStringImpl(memberInit, hashInfo, empty)
  }
}

object DravivoHashStringImpl {

  def fromMetaPrimitive(primitive: IMetaPrimitive): DravivoHashStringImpl = {
    new DravivoHashStringImpl(primitive.getName, virtualActionName = Option(primitive.getVirtualActionName))
  }
}

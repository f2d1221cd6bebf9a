/*
 * Describes one primitive member of a meta object: its type, value kind, length, default,
 * enumeration and which roles may read its metadata. MetaPrimitiveImpl maps the Option fields onto
 * the Java-style interface, returning null, 0 or false when a value is absent. The parent object
 * and the enumeration are passed by name, so they are evaluated on each access, not when the
 * primitive is built.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import java.util
import java.util.UUID

import com.dravivo.basis.conf.UserPermissions
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.ValueType

trait MetaPrimitive extends IMetaPrimitive {
	
	def getParent(): MetaObject
	
	val isUpdatable: Boolean
	
}

/**
 * Only the first parameter list takes part in the generated equals and hashCode, so two primitives
 * with equal fields compare equal even under different parents.
 */
case class MetaPrimitiveImpl(
		name: String,
		parentName: String,
		primitiveType: PrimitiveType,
		valueType: ValueType,
		modelGuid: UUID,
		allowedMetaDataRoles: Set[String],
		defaultValue: Option[String] = None,
		actionName: Option[String] = None,
		enumerationName: Option[String] = None,
		localizeDate: Option[Boolean] = None,
		length: Option[Int] = None,
		isUpdatable: Boolean = true
	)(parentMetaObject: => MetaObject, metaEnumeration: => Option[IMetaEnumeration] = None) extends MetaPrimitive {

	override def getDefaultValue(): String = defaultValue.orNull

	override def isVirtual(): Boolean = (valueType == ValueType.CalculatedValue)

	override def getValueType(): IMetaPrimitive.ValueType = valueType

	override def getLength(): Int = length.getOrElse(0)

	override def getName(): String = name

	override def getType(): PrimitiveType = primitiveType

	override def getVirtualActionName(): String = actionName.orNull

	override def getEnumValues(): util.Collection[_ <: IMetaEnumValue] = metaEnumeration.map(_.getEnumValues.values()).orNull 

	override def getEnumeration(): IMetaEnumeration = metaEnumeration.orNull 

	override def shouldLocalizeDate(): Boolean = localizeDate.getOrElse(false)

	override def getParent(): MetaObject = parentMetaObject

	override def getModelGUID(): UUID = modelGuid

	/**
	 * Access is granted to a sudo context or to a session sharing any role with
	 * allowedMetaDataRoles; for example, roles {Admin} against allowed {Viewer} give false.
	 */
	override def hasMetaDataAccess(context: IContext): Boolean = {
		if (!context.isSudo() && !allowedMetaDataRoles.exists(context.getSession.getUserRolesNames.contains(_)) )
			// A session with no roles still sees every System.UserRole member and the System.User
			// members named in otherRolesMetaDataAccess.
			if( context.getSession.getUserRolesNames.isEmpty )
				parentName == "System.UserRole" || (parentName == "System.User" && UserPermissions.otherRolesMetaDataAccess.contains(name))
			else false
		else true
	}

	override def isDecimal(): Boolean = (primitiveType == IMetaPrimitive.PrimitiveType.Decimal)

	/**
	 * Integer, Long and Decimal count as numeric.
	 */
	override def isNumeric(): Boolean = MetaPrimitiveImpl.NumericTypes contains primitiveType

	override def toString(): String = s"[MetaPrimitive: name=$name type=${primitiveType.name} parent=$parentName]"

}

object MetaPrimitiveImpl {
	val NumericTypes: Set[PrimitiveType] = Set(PrimitiveType.Integer, PrimitiveType.Long, PrimitiveType.Decimal)
}

/*
 * Turns model entity, attribute and value-type descriptions into MetaPrimitive instances through
 * implicit extension classes mixed in by whoever extends the trait. For each declared attribute,
 * declaredMetaPrimitives calls asMetaPrimitive, which gets its primitive type, length, date
 * localisation and enumeration name from ModelAttributeTypeOps, and its value kind, default and
 * action from ModelValueTypeOps. Entity-level helpers add the createdDate, changedDate and
 * MxObjectVersion primitives, but only for entities without a supertype, and key-part primitives
 * for entities with no generalization. rolesWithMetaAccessTo decides which user roles may see each
 * primitive's metadata. The parent MetaObject is passed by name, so it is evaluated only where
 * MetaPrimitiveImpl uses it.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel.extensions

import com.dravivo.basis.conf.UserPermissions
import com.dravivo.basis.objectmanagement.meta.metamodel.{MetaObject, MetaPrimitive, MetaPrimitiveImpl}
import com.dravivo.model.domainmodels.ModelMemberAccessRights.{NONE, READONLY, READWRITE}
import com.dravivo.model.domainmodels.{ModelAccessRule, ModelAttribute, ModelAttributeType, ModelAutoNumberAttributeType, ModelBinaryAttributeType, ModelBooleanAttributeType, ModelCachedMappedValue, ModelCalculatedValue, ModelDateTimeAttributeType, ModelDecimalAttributeType, ModelEntity, ModelEntityKeyPart, ModelEnumerationAttributeType, ModelHashedStringAttributeType, ModelIntegerAttributeType, ModelLongAttributeType, ModelMappedValue, ModelNoGeneralization, ModelStoredValue, ModelStringAttributeType, ModelValueType}
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.model.security.ModelSecurityLevel.{CHECKEVERYTHING, CHECKFORMSANDMICROFLOWS, CHECKNOTHING}
import com.dravivo.shared.util.uuid.NameSpaceUuid
import com.dravivo.systemwideinterfaces.core.meta.{IMetaEnumeration, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.{PrimitiveType, ValueType}

import scala.jdk.CollectionConverters._

trait EntityConversionExtensions {
  implicit class ModelEntityOps(modelEntity: ModelEntity) {
    def superName: Option[String] =
      // A null or empty generalization name both give None; for example "" gives None and
      // "Shop.Base" gives Some("Shop.Base").
      Option(modelEntity.generalization.generalization).filterNot(_ == "")

    /**
     * Case order matters: the System.User rules are checked before the entity's security level is
     * consulted, and System.UserRole is visible to every role whatever the level.
     */
    def rolesWithMetaAccessTo(declaringEntityName: String,
                              attributeName: String,
                              securityLevel: ModelSecurityLevel,
                              allUserRoles: Set[String],
                              rolesThatManageUsers: Set[String]): Set[String] = {
      declaringEntityName match {
        // The otherRolesMetaDataAccess list is tested first, so an attribute named in both lists
        // goes to all roles, not only to user managers.
        case "System.User" if UserPermissions.otherRolesMetaDataAccess.contains(attributeName) =>
          allUserRoles
        case "System.User" if UserPermissions.adminRoleMetaDataAccess.contains(attributeName) =>
          rolesThatManageUsers
        // Any other System.User attribute is visible to no role.
        case "System.User" =>
          Set.empty
        case "System.UserRole" =>
          allUserRoles
        case _ => securityLevel match {
          // Below full checking, every role gets metadata access.
          case CHECKFORMSANDMICROFLOWS | CHECKNOTHING =>
            allUserRoles
          // The system date attributes have no per-member check: any role named by any access rule
          // of this entity qualifies.
          case CHECKEVERYTHING if attributeName == "createdDate" || attributeName == "changedDate" =>
            modelEntity.accessRules.flatMap(_.allowedUserRoles).toSet
          case CHECKEVERYTHING =>
            // A rule contributes its roles if any of its member accesses targets
            // "Entity.attribute" with READONLY or READWRITE. For example, "Shop.Order" and "total"
            // match an access on "Shop.Order.total". Collecting into a Set removes duplicate roles
            // coming from several rules.
            for {
               accessRule <- modelEntity.accessRules.toSet[ModelAccessRule]
               if accessRule.memberAccesses
                 .filter(_.attribute.contains(s"$declaringEntityName.$attributeName"))
                 .map(_.accessRights)
                 .exists {
                   case READONLY | READWRITE => true
                   case NONE => false
                 }
               role <- accessRule.allowedUserRoles
             } yield role
        }
      }
    }

    /**
     * Yields one primitive per attribute declared on this entity, owned by its qualifiedName, with
     * roles looked up by the attribute's plain name.
     */
    def declaredMetaPrimitives(rolesWithMetaAccessFor: String => Set[String],
                               metaObject: => MetaObject,
                               metaEnumerations: String => IMetaEnumeration)
    : Iterable[MetaPrimitive] = modelEntity.attributes map { attribute =>
      attribute.asMetaPrimitive(modelEntity.qualifiedName,
        rolesWithMetaAccessFor(attribute.name))(metaObject, metaEnumerations)
    }

    def createdDatePrimitive(rolesWithMetaAccess: Set[String],
                            metaObject: => MetaObject)
    : Option[MetaPrimitive] =
      // Only a root entity gets createdDate; the default value is the empty string.
      if (modelEntity.generalization.hasCreatedDate && superName.isEmpty)
        Some(
          systemPrimitive("createdDate", PrimitiveType.DateTime, "", rolesWithMetaAccess)
            (metaObject)
        )
      else
        None

    def changedDatePrimitive(rolesWithMetaAccess: Set[String],
                            metaObject: => MetaObject)
    : Option[MetaPrimitive] =
      // Same root-only rule as createdDate, keyed on the hasChangedDate flag.
      if (modelEntity.generalization.hasChangedDate && superName.isEmpty)
        Some(
          systemPrimitive("changedDate", PrimitiveType.DateTime, "", rolesWithMetaAccess)
            (metaObject)
        )
      else
        None

    def optimisticLockVersionPrimitive(rolesWithMetaAccess: Set[String],
                                       metaObject: => MetaObject)
    : Option[MetaPrimitive] =
      // A persistable root entity gets the MxObjectVersion Long primitive with default value "1".
      if (modelEntity.generalization.persistable && superName.isEmpty)
        Some(
          systemPrimitive("MxObjectVersion", PrimitiveType.Long, "1", rolesWithMetaAccess)
            (metaObject)
        )
      else
        None

    def remotePrimaryKeyPrimitives(metaEnumerations: String => IMetaEnumeration)
    : Option[List[MetaPrimitive]] =
      // Only an entity with no generalization and a non-null key yields key primitives, listed in
      // key-part order; every other case gives None.
      modelEntity.generalization match {
        case gen: ModelNoGeneralization =>
          Option(gen.key) map { key =>
            key.parts.toList map (keyPartPrimitive(_)(metaEnumerations))
          }
        case _ => None
      }

    private def keyPartPrimitive(keyPart: ModelEntityKeyPart)
                                (metaEnumerations: String => IMetaEnumeration): MetaPrimitive =
      // Key-part primitives have a null owner name, a null value type, no roles and a null parent
      // object. Their id is derived from the part name and the entity id.
      new MetaPrimitiveImpl(
        keyPart.name,
        null,
        keyPart.`type`.asPrimitiveType,
        null,
        NameSpaceUuid.nameUuidFromString(keyPart.name, modelEntity.id),
        Set.empty,
        None,
        None,
        keyPart.`type`.enumerationName,
        keyPart.`type`.shouldLocalizeDate,
        keyPart.`type` match {
          // Non-string key parts report length 0, unlike ordinary attributes, which report 200.
          case stringType: ModelStringAttributeType => Option(stringType.length)
          case _ => Some(0)
        },
        true
      )(null, keyPart.`type`.enumerationName map metaEnumerations
      )

    private def systemPrimitive(name: String,
                                primitiveType: PrimitiveType,
                                defaultValue: String,
                                rolesWithMetaAccess: Set[String])
                               (metaObject: => MetaObject): MetaPrimitiveImpl =
      // The id is derived from the primitive name and the entity's dataStorageGuid. The default is
      // always wrapped in Some, so "" gives Some(""), not None.
      new MetaPrimitiveImpl(
        name,
        modelEntity.qualifiedName,
        primitiveType,
        ValueType.StoredValue,
        NameSpaceUuid.nameUuidFromString(name, modelEntity.dataStorageGuid),
        rolesWithMetaAccess,
        Some(defaultValue),
        None,
        None,
        if (primitiveType == PrimitiveType.DateTime) Some(true) else None,
        None
      )(metaObject)
  }

  implicit class ModelAttributeOps(modelAttribute: ModelAttribute) {
    /**
     * The enumeration is resolved through metaEnumerations only when the type names one; otherwise
     * that argument is None.
     */
    def asMetaPrimitive(entityName: String,
                        rolesWithMetaAccess: Set[String])
                       (parentMetaObject: => MetaObject,
                        metaEnumerations: String => IMetaEnumeration)
    : MetaPrimitive =
      new MetaPrimitiveImpl(
        modelAttribute.name,
        entityName,
        modelAttribute.`type`.asPrimitiveType,
        modelAttribute.value.valueType,
        modelAttribute.dataStorageGuid,
        rolesWithMetaAccess,
        modelAttribute.value.defaultValue,
        modelAttribute.value.actionName,
        modelAttribute.`type`.enumerationName,
        modelAttribute.`type`.shouldLocalizeDate,
        modelAttribute.`type`.length
      )(parentMetaObject,         modelAttribute.`type`.enumerationName map metaEnumerations
      )
  }

  implicit class ModelAttributeTypeOps(modelAttributeType: ModelAttributeType) {
    /**
     * Each supported attribute type maps to exactly one PrimitiveType; hashed strings get a
     * primitive type separate from String.
     */
    def asPrimitiveType: PrimitiveType =
      modelAttributeType match {
        case _: ModelAutoNumberAttributeType => PrimitiveType.AutoNumber
        case _: ModelBinaryAttributeType => PrimitiveType.Binary
        case _: ModelBooleanAttributeType => PrimitiveType.Boolean
        case _: ModelDateTimeAttributeType => PrimitiveType.DateTime
        case _: ModelEnumerationAttributeType => PrimitiveType.Enum
        case _: ModelDecimalAttributeType => PrimitiveType.Decimal
        case _: ModelIntegerAttributeType => PrimitiveType.Integer
        case _: ModelLongAttributeType => PrimitiveType.Long
        case _: ModelStringAttributeType => PrimitiveType.String
        case _: ModelHashedStringAttributeType => PrimitiveType.HashString
      }

    /**
     * Attribute primitives use this value, while key parts compute their own length.
     */
    def length: Option[Int] =
      modelAttributeType match {
        case stringAttributeType: ModelStringAttributeType => Some(stringAttributeType.length)
        // Non-string attributes report a length of 200
        case _ => Some(200)
      }

    /**
     * Only DateTime types carry a localisation flag; for every other type it is None.
     */
    def shouldLocalizeDate: Option[Boolean] =
      modelAttributeType match {
        case dateTimeAttributeType: ModelDateTimeAttributeType => Some(dateTimeAttributeType.localizeDate)
        case _ => None
      }

    def enumerationName: Option[String] =
      modelAttributeType match {
        case enumerationAttributeType: ModelEnumerationAttributeType => Some(enumerationAttributeType.enumeration)
        case _ => None
      }
  }

  implicit class ModelValueTypeOps(modelValueType: ModelValueType) {
    /**
     * Stored, mapped and calculated values map one-to-one onto the meta ValueType.
     */
    def valueType: IMetaPrimitive.ValueType =
      modelValueType match {
        case _: ModelCalculatedValue => ValueType.CalculatedValue
        case _: ModelMappedValue => ValueType.MappedValue
        case _: ModelStoredValue => ValueType.StoredValue
      }

    /**
     * Option turns a null default into None, and calculated values never have a default.
     */
    def defaultValue: Option[String] =
      modelValueType match {
        case modelStoredValue: ModelStoredValue => Option(modelStoredValue.defaultValue)
        case modelMappedValue: ModelMappedValue => Option(modelMappedValue.defaultValue)
        case _ => None
      }

    def actionName: Option[String] =
      modelValueType match {
        // The microflow name is wrapped in Some rather than Option, so a null name gives
        // Some(null).
        case modelCalculatedValue: ModelCalculatedValue => Some(modelCalculatedValue.microflow)
        case _ => None
      }
  }
}

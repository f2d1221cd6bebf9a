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
      // A null or empty generalization name both mean there is no super entity.
      Option(modelEntity.getGeneralization.getGeneralization).filterNot(_ == "")

    def rolesWithMetaAccessTo(declaringEntityName: String,
                              attributeName: String,
                              securityLevel: ModelSecurityLevel,
                              allUserRoles: Set[String],
                              rolesThatManageUsers: Set[String]): Set[String] = {
      declaringEntityName match {
        // Order matters: a System.User attribute listed for other roles goes to all roles even if
        // it is also listed for admins. Unlisted User attributes get no roles.
        case "System.User" if UserPermissions.otherRolesMetaDataAccess.contains(attributeName) =>
          allUserRoles
        case "System.User" if UserPermissions.adminRoleMetaDataAccess.contains(attributeName) =>
          rolesThatManageUsers
        case "System.User" =>
          Set.empty
        case "System.UserRole" =>
          allUserRoles
        case _ => securityLevel match {
          case CHECKFORMSANDMICROFLOWS | CHECKNOTHING =>
            allUserRoles
          // These system dates get every role named in any access rule, with no member access
          // check.
          case CHECKEVERYTHING if attributeName == "createdDate" || attributeName == "changedDate" =>
            modelEntity.getAccessRules.asScala.flatMap(_.getAllowedUserRoles.asScala).toSet
          case CHECKEVERYTHING =>
            // A role counts only if its rule grants READONLY or READWRITE on the qualified member,
            // e.g. "Sales.Order" and "Total" match "Sales.Order.Total". The declaring entity may
            // differ from modelEntity. Roles from several rules are merged into one set.
            for {
               accessRule <- modelEntity.getAccessRules.asScala.toSet[ModelAccessRule]
               if accessRule.getMemberAccesses.asScala
                 .filter(_.getAttribute == s"$declaringEntityName.$attributeName")
                 .map(_.getAccessRights)
                 .exists {
                   case READONLY | READWRITE => true
                   case NONE => false
                 }
               role <- accessRule.getAllowedUserRoles.asScala
             } yield role
        }
      }
    }

    /**
     * metaObject is by-name and is passed on unevaluated, so primitives can be built before their
     * parent object exists.
     */
    def declaredMetaPrimitives(rolesWithMetaAccessFor: String => Set[String])
                              (metaObject: => MetaObject,
                               metaEnumerations: String => IMetaEnumeration)
    : Iterable[MetaPrimitive] = modelEntity.getAttributes.asScala map { attribute =>
      attribute.asMetaPrimitive(modelEntity.getQualifiedName,
        rolesWithMetaAccessFor(attribute.getName))
        (metaObject, metaEnumerations)
    }

    def createdDatePrimitive(rolesWithMetaAccess: Set[String])
                            (metaObject: => MetaObject)
    : Option[MetaPrimitive] =
      // This is declared only on an entity with no super entity, so a specialization does not
      // declare it again.
      if (modelEntity.getGeneralization.getHasCreatedDate && superName.isEmpty)
        Some(
          systemPrimitive("createdDate", PrimitiveType.DateTime, "", rolesWithMetaAccess)
            (metaObject)
        )
      else
        None

    def changedDatePrimitive(rolesWithMetaAccess: Set[String])
                            (metaObject: => MetaObject)
    : Option[MetaPrimitive] =
      if (modelEntity.getGeneralization.getHasChangedDate && superName.isEmpty)
        Some(
          systemPrimitive("changedDate", PrimitiveType.DateTime, "", rolesWithMetaAccess)
            (metaObject)
        )
      else
        None

    def optimisticLockVersionPrimitive(rolesWithMetaAccess: Set[String])
                                      (metaObject: => MetaObject)
    : Option[MetaPrimitive] =
      // The version primitive exists only for persistable entities without a super entity, and
      // starts at "1".
      if (modelEntity.getGeneralization.getPersistable && superName.isEmpty)
        Some(
          systemPrimitive("MxObjectVersion", PrimitiveType.Long, "1", rolesWithMetaAccess)
            (metaObject)
        )
      else
        None

    def remotePrimaryKeyPrimitives()
                                  (metaEnumerations: String => IMetaEnumeration)
    : Option[List[MetaPrimitive]] =
      // Only entities without a generalization can have a remote key. A null key gives None, and a
      // key with no parts gives Some(Nil).
      modelEntity.getGeneralization match {
        case gen: ModelNoGeneralization =>
          Option(gen.getKey) map { key =>
            key.getParts.asScala.toList map (keyPartPrimitive(_)(metaEnumerations))
          }
        case _ => None
      }

    private def keyPartPrimitive(keyPart: ModelEntityKeyPart)
                                (metaEnumerations: String => IMetaEnumeration): MetaPrimitive =
      // Key parts have no entity name, value type or parent object. Their id depends only on the
      // part name and entity id, so it is the same on every conversion.
      new MetaPrimitiveImpl(
        keyPart.getName,
        null,
        keyPart.getType.asPrimitiveType,
        null,
        NameSpaceUuid.nameUuidFromString(keyPart.getName, modelEntity.getId),
        Set.empty,
        None,
        None,
        keyPart.getType.enumerationName,
        keyPart.getType.shouldLocalizeDate,
        keyPart.getType match {
          case stringType: ModelStringAttributeType => Option(stringType.getLength)
          // Non-string key parts report length 0, unlike attributes, which report 200.
          case _ => Some(0)
        },
        null,
        keyPart.getType.enumerationName map metaEnumerations
      )

    private def systemPrimitive(name: String,
                                primitiveType: PrimitiveType,
                                defaultValue: String,
                                rolesWithMetaAccess: Set[String])
                               (metaObject: => MetaObject): MetaPrimitiveImpl =
      new MetaPrimitiveImpl(
        name,
        modelEntity.getQualifiedName,
        primitiveType,
        ValueType.StoredValue,
        NameSpaceUuid.nameUuidFromString(name, modelEntity.getDataStorageGuid),
        rolesWithMetaAccess,
        Some(defaultValue),
        None,
        None,
        if (primitiveType == PrimitiveType.DateTime) Some(true) else None,
        None,
        metaObject
      )
  }

  implicit class ModelAttributeOps(modelAttribute: ModelAttribute) {
    def asMetaPrimitive(entityName: String,
                        rolesWithMetaAccess: Set[String])
                       (parentMetaObject: => MetaObject,
                        metaEnumerations: String => IMetaEnumeration)
    : MetaPrimitive =
      new MetaPrimitiveImpl(
        modelAttribute.getName,
        entityName,
        modelAttribute.getType.asPrimitiveType,
        modelAttribute.getValue.valueType,
        modelAttribute.getDataStorageGuid,
        rolesWithMetaAccess,
        modelAttribute.getValue.defaultValue,
        modelAttribute.getValue.actionName,
        modelAttribute.getType.enumerationName,
        modelAttribute.getType.shouldLocalizeDate,
        modelAttribute.getType.length,
        parentMetaObject,
        modelAttribute.getType.enumerationName map metaEnumerations
      )
  }

  implicit class ModelAttributeTypeOps(modelAttributeType: ModelAttributeType) {
    def asPrimitiveType: PrimitiveType =
      // Any attribute type not listed here throws a MatchError.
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

    def length: Option[Int] =
      modelAttributeType match {
        case stringAttributeType: ModelStringAttributeType => Some(stringAttributeType.getLength)
        // Non-string attributes report a length of 200
        case _ => Some(200)
      }

    def shouldLocalizeDate: Option[Boolean] =
      modelAttributeType match {
        case dateTimeAttributeType: ModelDateTimeAttributeType => Some(dateTimeAttributeType.getLocalizeDate)
        case _ => None
      }

    def enumerationName: Option[String] =
      modelAttributeType match {
        case enumerationAttributeType: ModelEnumerationAttributeType => Some(enumerationAttributeType.getEnumeration)
        case _ => None
      }
  }

  implicit class ModelValueTypeOps(modelValueType: ModelValueType) {
    def valueType: IMetaPrimitive.ValueType =
      // Any other value type throws a MatchError.
      modelValueType match {
        case _: ModelCalculatedValue => ValueType.CalculatedValue
        case _: ModelMappedValue => ValueType.MappedValue
        case _: ModelStoredValue => ValueType.StoredValue
      }

    def defaultValue: Option[String] =
      modelValueType match {
        // Option turns a null default into None.
        case modelStoredValue: ModelStoredValue => Option(modelStoredValue.getDefaultValue)
        case modelCachedMappedValue: ModelCachedMappedValue => Option(modelCachedMappedValue.getDefaultValue)
        case _ => None
      }

    def actionName: Option[String] =
      modelValueType match {
        case modelCalculatedValue: ModelCalculatedValue => Some(modelCalculatedValue.getMicroflow)
        case _ => None
      }
  }
}

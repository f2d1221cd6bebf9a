/*
 * Implicit extension methods turn stored model data into runtime metadata and answer security
 * questions over it. Project stores derive which user roles can manage users. Component model
 * stores walk an entity's generalization chain to find where an attribute is declared, then
 * delegate the role-access computation to the entity. Enumerations become MetaEnumeration
 * instances that keep their value order.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel.extensions

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaEnumeration
import com.dravivo.model.domainmodels.ModelEntity
import com.dravivo.model.enumerations.ModelEnumeration
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration

import collection.immutable.SeqMap
import scala.jdk.CollectionConverters._

object ModelConversionExtensions extends EntityConversionExtensions {
  implicit class ProjectStoreOps(projectStore: ProjectModelStore) {
    /**
     * A role qualifies if it manages users without roles, or if any role it is allowed to manage
     * is a system administrator; the result holds role names.
     */
    def rolesThatManageUsers: Set[String] = projectStore.userRoles
      .collect { case (name, role) if role.manageUsersWithoutRoles || role.manageableRoles.map(projectStore.userRoles).exists(_.isSystemAdministrator) => name }
      .toSet
  }

  implicit class ComponentModelStoreOps(modelStore: ComponentModelStore) {
    def modelEntities: Iterable[ModelEntity] = modelStore.entities.values

    /**
     * Recurses from the entity up through its super names, nearest first and root last, so C
     * extends B extends A gives List(C, B, A).
     */
    def superEntitiesOf(entity: ModelEntity): List[ModelEntity] = entity.superName match {
      case Some(superName) => entity :: superEntitiesOf(modelStore.entities(superName))
      case None => entity :: Nil
    }

    def metaEnumeration(name: String): IMetaEnumeration = {
      modelStore.enumerations(name).asMetaEnumeration
    }

    def rolesWithMetaAccessTo(
      entityName: String, attributeName: String, securityLevel: ModelSecurityLevel, allUserRoles: Set[String], rolesThatManageUsers: Set[String]
    ): Set[String] = {
      val modelEntity = modelStore.entities(entityName)
      val superEntities = superEntitiesOf(modelEntity)
      // System attributes are attributed to the root of the generalization chain
      val rootEntity = superEntities.last
      // The three system attributes resolve to the root entity; any other attribute must be
      // declared by exactly one entity in the chain, and zero or several matches throw.
      val declaringEntity = attributeName match {
        case "changedDate" | "createdDate" | "MxObjectVersion" => rootEntity
        case _ => superEntities.filter(_.attributes.exists(_.name == attributeName)) match {
          case declaringEntity :: Nil => declaringEntity
          case _ => throw new IllegalStateException(s"Cannot find declaring entity of $attributeName")
        }
      }
      modelEntity.rolesWithMetaAccessTo(declaringEntity.qualifiedName, attributeName, securityLevel, allUserRoles, rolesThatManageUsers)
    }
  }

  implicit class ModelEnumerationOps(modelEnumeration: ModelEnumeration) {
    /**
     * Maps each value name to its caption id as a string and its image or null, and SeqMap
     * preserves the enumeration's value order.
     */
    def asMetaEnumeration: MetaEnumeration = {
      new MetaEnumeration(
        modelEnumeration.qualifiedName,
        (for (value <- modelEnumeration.values)
          yield value.name -> (String.valueOf(value.caption.id), value.image.orNull)).to(SeqMap)
      )
    }
  }

}

/*
 * Builds the project's Scheme once, on first use, from the model store: a meta object for each
 * entity, their super and sub names, attributes, indices, associations, inheritance, validation
 * and security, plus a lookup of enumerations by name. The scheme getter runs the initialize steps
 * of SchemeFactoryBase in a fixed order over one shared map of meta objects. initializeAttributes
 * fills each meta object with inherited primitives first, then its own. Role access for each
 * primitive is resolved against the project's security settings.
 */
package com.dravivo.basis.objectmanagement

import scala.collection.immutable.Map
import scala.jdk.CollectionConverters.MapHasAsJava

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaEnumeration
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive
import com.dravivo.logging.ILogManager
import com.dravivo.model.domainmodels.ModelEntity
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration
import org.osgi.service.component.annotations.Activate
import org.osgi.service.component.annotations.Component
import org.osgi.service.component.annotations.Reference

@Component(service = Array(classOf[SchemeFactory]))
class SchemeFactory @Activate()(
  @Reference projectStore: ProjectModelStore,
  @Reference logManager: ILogManager)
  extends SchemeFactoryBase(projectStore, logManager) {

  import com.dravivo.basis.objectmanagement.meta.metamodel.extensions.ModelConversionExtensions._

  /**
   * Keyed by qualified name; if two enumerations share a name, toMap keeps the last one seen.
   */
  private lazy val enumerationsByName: Map[String, MetaEnumeration] = {
    modelStore.enumerations.values.map { modelEnum =>
      (modelEnum.qualifiedName, modelEnum.asMetaEnumeration)
    }.toMap
  }

  /**
   * Order matters because the steps share and mutate metaObjectsByName. subNames is derived from
   * superNames. Parent-child wiring runs on both association sets only after both exist.
   * Inheritance, validation and security run last, on fully populated meta objects.
   */
  lazy val scheme: Scheme = {
    val metaObjectsByName = initializeMetaObjects(modelStore.entities.asJava)
    val superNames = initializeSuperNames(metaObjectsByName)
    val subNames = initializeSubNames(metaObjectsByName, superNames)
    initializeAttributes(metaObjectsByName)
    val defaultAssociations = initializeDefaultAttributes(metaObjectsByName)
    initializeIndices(modelStore.entities.asJava, metaObjectsByName)
    val nonDefaultAssociations = initializeAssociations(metaObjectsByName)
    initializeParentChildAssociations(defaultAssociations)
    initializeParentChildAssociations(nonDefaultAssociations)
    initializeMetaObjectsInheritance(metaObjectsByName)

    initializeDataValidation(metaObjectsByName)
    initializeSecurity(metaObjectsByName)

    new Scheme(
      enumerationsByName,
      metaObjectsByName,
      nonDefaultAssociations,
      defaultAssociations,
      superNames,
      subNames
    )
  }

  def initializeAttributes(metaObjectsByName: java.util.Map[String, MetaObject]): Unit = {
    for {
      modelEntity <- modelStore.modelEntities
      metaObject = metaObjectsByName.get(modelEntity.qualifiedName)
      // Super entities are walked in the reverse of the order superEntitiesOf returns them.
      superEntities = modelStore.superEntitiesOf(modelEntity).reverse
    } {

      // First process the primitives defined in superentities
      for ( entity <- superEntities ) {
        // A super entity's primitives are built against the super entity's own meta object, but
        // with role access computed for the entity being filled.
        for ( primitive <- getPrimitives(entity, metaObjectsByName, modelEntity) ) {
          metaObject.addPrimitive(primitive)
        }
      }

      // Then process the primitives of this entity
      for ( primitive <- getPrimitives(modelEntity, metaObjectsByName, modelEntity)){
        metaObject.addDeclaredPrimitive(primitive)
      }

      // Remote primary key attributes are set only on entities without super entities. Subtypes do
      // not set their own.
      if ( superEntities.isEmpty ) {
        for {  keyPartPrimitives <- modelEntity.remotePrimaryKeyPrimitives(modelStore.metaEnumeration) } {
          metaObject.setRemotePrimaryKeyAttributes(keyPartPrimitives)
        }
      }
    }
  }

  /**
   * Forces the lazy enumeration map and returns None for an unknown name.
   */
  def getEnumeration(enumerationName: String): Option[IMetaEnumeration] = {
    enumerationsByName.get(enumerationName)
  }

  private def rolesWithMetaAccessTo(attributeName: String, modelEntity: ModelEntity) = {
    modelStore.rolesWithMetaAccessTo(modelEntity.qualifiedName,
      attributeName,
      projectStore.getSecurity.securityLevel,
      projectStore.userRoles.keySet,
      projectStore.rolesThatManageUsers)
  }

  /**
   * Yields None whenever optimistic locking is disabled in the model settings. Otherwise it asks
   * the entity for its version primitive, with roles resolved for the name MxObjectVersion.
   */
  private def optimisticLockVersion(entity: ModelEntity, metaObject: MetaObject, modelEntity: ModelEntity) = {
        if (!projectStore.getProjectSettings().modelSettings.enableDataStorageOptimisticLocking)  {
          None
        } else {
          entity.optimisticLockVersionPrimitive(
            rolesWithMetaAccessTo("MxObjectVersion", modelEntity), metaObject)
        }
    }

  /**
   * Appends the created-date, changed-date and version primitives after the declared ones. Each of
   * these extras is optional and adds at most one element.
   */
  private def getPrimitives(entity: ModelEntity, metaObjectsByName: java.util.Map[String, MetaObject], modelEntity: ModelEntity): Iterable[MetaPrimitive] = {
      val superObject = metaObjectsByName.get(entity.qualifiedName)

      val declaredPrimitives = entity.declaredMetaPrimitives(rolesWithMetaAccessTo(_, modelEntity), superObject, modelStore.metaEnumeration(_))
      val createdDate = entity.createdDatePrimitive(rolesWithMetaAccessTo("createdDate", modelEntity), superObject)
      val changedDate = entity.changedDatePrimitive(rolesWithMetaAccessTo("changedDate", modelEntity), superObject)

      declaredPrimitives ++ createdDate ++ changedDate ++ optimisticLockVersion(entity, superObject, modelEntity)
  }
}

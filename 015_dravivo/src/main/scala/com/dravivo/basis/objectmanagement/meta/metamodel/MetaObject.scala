/*
 * Holds the runtime metadata for one entity type: its own and inherited attributes, parent and
 * child associations, data validations, indices, access rules and its links to super and sub
 * objects. The add and set methods fill this state by replacing private immutable collections, and
 * the getters expose them as Java views. Access checks compare the session's role names with role
 * sets gathered in addMetaObjectAccess. Because that method looks up read members in primitives
 * and metaAssociationsParent, those members must be added before the accesses or they are only
 * logged as missing.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.basis.objectmanagement.meta.datavalidation.DataValidation
import com.dravivo.logging.ILogManager
import com.dravivo.model.domainmodels.{ModelBinaryAttributeType, ModelEntity, ModelRemoteEntitySource}
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.objectmanagement.meta.metamodel.{IMetaObjectExt, IMetaObjectSource}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

import java.{lang, util}
import java.util.{Optional, UUID}
import scala.collection.concurrent.TrieMap
import scala.collection.immutable
import scala.jdk.CollectionConverters._

class MetaObject(
    val name: String,
    val superName: String,
    val persistable: Boolean,
    val modelEntity: ModelEntity,
    val metaObjectSource: Optional[IMetaObjectSource],
    val moduleName: String,
    val logManager: ILogManager,
    val projectStore: ProjectModelStore
) extends IMetaObjectExt {

  /**
   * Only the direct parent; isSubClassOf walks this link recursively rather than the superObjects
   * list.
   */
  private var superObject: Option[MetaObject] = Option.empty
  private var superObjects: List[MetaObject] = List.empty // From close to far, so direct parent first, then parent's parent etc.
  private var subObjects: List[MetaObject] = List.empty

  /**
   * VectorMap keeps insertion order, so the getters list primitives in the order they were added.
   */
  private var primitives: immutable.VectorMap[String, MetaPrimitive] = immutable.VectorMap.empty // Own and inherited properties
  private var declaredPrimitives: immutable.VectorMap[String, MetaPrimitive] = immutable.VectorMap.empty // Own properties
  private var nonVirtualDeclaredPrimitives: immutable.VectorMap[String, MetaPrimitive] = immutable.VectorMap.empty // Own non-virtual properties
  private var metaAssociationsParent: immutable.Map[String, MetaAssociation] = immutable.Map.empty // Own and inherited parent associations
  private var declaredMetaAssociationsParent: immutable.Map[String, MetaAssociation] = immutable.Map.empty // Own parent associations
  private var metaAssociationsChild: immutable.Map[String, MetaAssociation] = immutable.Map.empty // Own and inherited child associations
  private var declaredMetaAssociationsChild: immutable.Map[String, MetaAssociation] = immutable.Map.empty // Own child associations

  private var dataValidations: Vector[DataValidation] = Vector.empty
  /**
   * Keyed by the name of the validated primitive; each value lists that member's validations in
   * the order they were added.
   */
  private val dataValidationsByMember: TrieMap[String, Seq[DataValidation]] = TrieMap.empty
  private var indices: Vector[MetaObjectIndex] = Vector.empty
  private var remotePrimaryKeyAttributes: List[MetaPrimitive] = List.empty
  private var metaObjectAccesses: Vector[MetaObjectAccess] = Vector.empty
  private var metaObjectAccessesWithXPath: Vector[MetaObjectAccess] = Vector.empty
  private var metaObjectAccessesWithoutXPath: Vector[MetaObjectAccess] = Vector.empty
  private var allowedMetaDataRoles: immutable.Set[String] = immutable.Set.empty
  private var createRightsRoles: immutable.Set[String] = immutable.Set.empty
  private var deleteRightsRolesIgnoringXPath: immutable.Set[String] = immutable.Set.empty
  /**
   * Caches filtered access lists per session role-name set. Entries are computed on the first
   * lookup for a set and are never cleared by addMetaObjectAccess, so every access needs to be
   * added before the first lookup.
   */
  private val metaObjectAccessesWithXPathByAllowedRoles: TrieMap[java.util.Set[String], Seq[MetaObjectAccess]] = TrieMap.empty
  private val metaObjectAccessesWithoutXPathByAllowedRoles: TrieMap[java.util.Set[String], Seq[MetaObjectAccess]] = TrieMap.empty
  /**
   * Stays 0 until setId is called.
   */
  private var id: Short = 0

  /** Readable name with the object's name and id */
  override def toString(): String =
    String.format("[MetaObject: name=%s entityId=%s]", getName(), getId())

  override def getMetaPrimitives(): util.Collection[MetaPrimitive] = {
    primitives.values.toSeq.asJava
  }

  override def getMetaPrimitive(name: String): MetaPrimitive = {
    // Returns null rather than throwing when no own or inherited primitive has this name.
    primitives.get(name).orNull
  }

  /** Primitives declared directly on this object */
  override def getDeclaredMetaPrimitives(): util.Collection[MetaPrimitive] = {
    declaredPrimitives.values.toSeq.asJava
  }

  override def getDeclaredMetaPrimitive(name: String): MetaPrimitive = {
    declaredPrimitives.get(name).orNull
  }

  override def getDeclaredMetaAssociationsChild(): util.Collection[MetaAssociation] = {
    declaredMetaAssociationsChild.values.toSeq.asJava
  }

  override def getDeclaredMetaAssociationChild(name: String): MetaAssociation = {
    declaredMetaAssociationsChild.get(name).orNull
  }

  override def getDeclaredMetaAssociationsParent(): util.Collection[MetaAssociation] = {
    declaredMetaAssociationsParent.values.toSeq.asJava
  }

  override def getDeclaredMetaAssociationParent(name: String): MetaAssociation = {
    declaredMetaAssociationsParent.get(name).orNull
  }

  override def getMetaAssociationsChild(): util.Collection[MetaAssociation] = {
    metaAssociationsChild.values.toSeq.asJava
  }

  override def getMetaAssociationChild(name: String): MetaAssociation = {
    metaAssociationsChild.get(name).orNull
  }

  override def getMetaAssociationsParent(): util.Collection[MetaAssociation] = {
    metaAssociationsParent.values.toSeq.asJava
  }

  override def getMetaAssociationParent(name: String): MetaAssociation = {
    metaAssociationsParent.get(name).orNull
  }

  override def getName(): String = name

  override def getModuleName(): String = moduleName

  override def getSuperObject(): MetaObject = superObject.orNull

  override def getSuperObjects(): util.List[MetaObject] = superObjects.asJava

  override def getSubObjects(): util.List[MetaObject] = subObjects.asJava

  override def getSuperName(): String = superName

  /**
   * These audit-attribute flags are read from the root of the hierarchy, so a subtype reports
   * whatever its topmost ancestor declares.
   */
  override def hasChangedByAttr(): Boolean = getHighestSuperObject.getModelEntity.generalization.hasChangedBy

  override def hasChangedDateAttr(): Boolean = getHighestSuperObject.getModelEntity.generalization.hasChangedDate

  override def hasCreatedDateAttr(): Boolean = getHighestSuperObject.getModelEntity.generalization.hasCreatedDate

  override def hasOwnerAttr(): Boolean = getHighestSuperObject.getModelEntity.generalization.hasOwner

  override def getNonVirtualDeclaredMetaPrimitives(): util.Collection[MetaPrimitive] = {
    nonVirtualDeclaredPrimitives.values.toSeq.asJava
  }

  override def getDataValidations(): util.List[DataValidation] = dataValidations.asJava

  override def getDataValidationsByMember(memberName: String): util.List[DataValidation] = {
    // Returns null, not an empty list, for a member with no validations.
    dataValidationsByMember.get(memberName).map(_.asJava).orNull
  }

  override def getMetaObjectAccesses(): util.List[MetaObjectAccess] = metaObjectAccesses.asJava

  override def getMetaObjectAccessesWithoutXPath(context: IContext): util.List[MetaObjectAccess] = {
    // Example: with session roles {A, B}, an access allowing {B, C} passes the filter, while one
    // allowing only {C} is dropped; the result is stored under {A, B} for later calls.
    metaObjectAccessesWithoutXPathByAllowedRoles
      .getOrElseUpdate(
        context.getSession.getUserRolesNames,
        metaObjectAccessesWithoutXPath
          .filter(moa => hasMatchingRole(context,
            moa.getAllowedUserRoles.asScala.toSet))
      ).asJava
  }

  override def getMetaObjectAccessesWithXPath(context: IContext): util.List[MetaObjectAccess] = {
    metaObjectAccessesWithXPathByAllowedRoles
      .getOrElseUpdate(
        context.getSession.getUserRolesNames,
        metaObjectAccessesWithXPath
          .filter(moa => hasMatchingRole(context,
            moa.getAllowedUserRoles.asScala.toSet))
      ).asJava
  }

  override def getIndices(): util.List[MetaObjectIndex] = indices.asJava

  override def isSubClassOf(other: IMetaObject): Boolean = {
    this.isSubClassOf(other.getName)
  }

  override def getModelGUID(): UUID = {
    modelEntity.dataStorageGuid
  }

  override def getId(): Short = {
    id
  }

  /**
   * Sudo contexts and the four listed system entities get metadata access without any role check;
   * otherwise any role from any added access suffices.
   */
  override def hasMetaDataAccess(context: IContext): Boolean = {
    context.isSudo ||
      "System.User" == getName() ||
      "System.UserRole" == getName() ||
      "System.Image" == getName() ||
      "System.FileDocument" == getName() ||
      hasMatchingRole(context, allowedMetaDataRoles)
  }

  override def isPersistable(): lang.Boolean = {
    persistable
  }

  override def isUser(): Boolean = {
    isSubClassOf("System.User")
  }

  override def isFileDocument(): Boolean = {
    isSubClassOf("System.FileDocument")
  }

  override def isCountable: Boolean = {
    // An entity with no source gives None, and forall on None is true, so local entities count as
    // countable.
    modelEntity.source.forall(_.isCountable)
  }

  override def isRemote(): Boolean = modelEntity.source match {
    case Some(_: ModelRemoteEntitySource) => true
    case _                          => false
  }

  /**
   * True only for remote entities that have at least one binary attribute.
   */
  override def isRemoteFileEntity(): Boolean = isRemote() && modelEntity.attributes.exists(x => x.`type`.isInstanceOf[ModelBinaryAttributeType]);

  override def getSource: Optional[IMetaObjectSource] = {
    metaObjectSource
  }

  override def getRemotePrimaryKeyAttributes: util.List[MetaPrimitive] = remotePrimaryKeyAttributes.asJava

  /**
   * Adds to the combined map only, for inherited primitives; a second primitive with the same name
   * replaces the first.
   */
  def addPrimitive(primitive: MetaPrimitive): Unit = {
    primitives = primitives.updated(primitive.getName, primitive)
  }

  /**
   * Declared primitives also go into the combined map, and only non-virtual ones are kept in the
   * non-virtual map.
   */
  def addDeclaredPrimitive(primitive: MetaPrimitive): Unit = {
    declaredPrimitives = declaredPrimitives.updated(primitive.getName, primitive)
    if (!primitive.isVirtual) {
      nonVirtualDeclaredPrimitives = nonVirtualDeclaredPrimitives.updated(primitive.getName, primitive)
    }
    addPrimitive(primitive)
  }

  def addDeclaredMetaAssociationChild(association: MetaAssociation): Unit = {
    declaredMetaAssociationsChild = declaredMetaAssociationsChild.updated(association.getName(), association)
    addMetaAssociationChild(association)
  }

  def addDeclaredMetaAssociationParent(association: MetaAssociation): Unit = {
    declaredMetaAssociationsParent = declaredMetaAssociationsParent.updated(association.getName(), association)
    addMetaAssociationParent(association)
  }

  /**
   * Used alone for inherited associations; own associations arrive through the declared variant,
   * which calls this too.
   */
  def addMetaAssociationChild(association: MetaAssociation): Unit = {
    metaAssociationsChild = metaAssociationsChild.updated(association.getName(), association)
  }

  def addMetaAssociationParent(association: MetaAssociation): Unit = {
    metaAssociationsParent = metaAssociationsParent.updated(association.getName(), association)
  }

  def setSuperObject(metaObject: MetaObject): Unit = {
    superObject = Option.apply(metaObject)
  }

  def setSuperObjects(metaObjects: List[MetaObject]): Unit = {
    superObjects = metaObjects
  }

  def setSubObjects(metaObjects: List[MetaObject]): Unit = {
    subObjects = metaObjects
  }

  /**
   * superObjects runs from the nearest parent outward, so its last element is the root; with no
   * ancestors the object is its own root.
   */
  def getHighestSuperObject: MetaObject = superObjects.lastOption.getOrElse(this)

  /**
   * Also indexes the validation by its primitive's name, so getMetaPrimitive must be set on the
   * validation before it is added.
   */
  def addDataValidation(dataValidation: DataValidation): Unit = {
    dataValidations = dataValidations :+ dataValidation
    val memberName = dataValidation.getMetaPrimitive.getName
    val validations = dataValidationsByMember.getOrElse(memberName, Vector.empty)
    val newValidations = validations :+ dataValidation
    // Replaces the whole sequence for the member; the read-append-write is not atomic, so
    // concurrent adds for one member could lose an entry.
    dataValidationsByMember += (memberName -> newValidations)
  }

  /**
   * Every access adds its roles to the metadata roles, while only accesses with the create or
   * delete flag add them to those right sets.
   */
  def addMetaObjectAccess(moa: MetaObjectAccess): Unit = {
    metaObjectAccesses = metaObjectAccesses :+ moa
    if (moa.isAllowCreate()) {
      createRightsRoles ++= moa.getAllowedUserRoles().asScala
    }
    if (moa.isAllowDelete()) {
      deleteRightsRolesIgnoringXPath ++= moa.getAllowedUserRoles().asScala
    }
    allowedMetaDataRoles ++= moa.getAllowedUserRoles().asScala

    // Primitives need no setup here; a parent association gets the access's roles, and any other
    // name is only logged as a warning.
    moa.getReadAccessMembers().asScala.foreach(membername => {
      if (primitives.contains(membername)) {
        // Nothing to configure for primitives
      } else if (metaAssociationsParent.contains(membername)) {
        metaAssociationsParent(membername).addAllowedRoles(moa.getAllowedUserRoles())
      } else {
        logManager.getLogNode("SchemeManager").warn(s"Trying to configure MetaMemberAccess for non-existing member $membername in MetaObject $name")
      }
    })

    // Only an exactly empty constraint counts as no XPath; any other value, including null, puts
    // the access in the XPath list.
    if (moa.getXpathConstraint() == "") {
      metaObjectAccessesWithoutXPath = metaObjectAccessesWithoutXPath :+ moa
    } else {
      metaObjectAccessesWithXPath = metaObjectAccessesWithXPath :+ moa
    }
  }

  def addIndex(index: MetaObjectIndex): Unit = {
    indices = indices :+ index
  }

  /**
   * Example: if C's parent is B and B's parent is A, C.isSubClassOf("A") recurses from C to B to A
   * and returns true.
   */
  override def isSubClassOf(other: String): Boolean = {
    require(other != null, "other should not be null")
    name == other || superObject.exists(sO => sO.isSubClassOf(other))
  }

  def hasCreateRights(context: IContext): Boolean = {
    // Example: a non-user entity, or any entity when security is below CHECKEVERYTHING, needs only
    // sudo or one matching create role. A user entity under CHECKEVERYTHING also needs the session
    // to have at least one grantable role.
    if (!this.isUser() || this.projectStore.getSecurity.securityLevel != ModelSecurityLevel.CHECKEVERYTHING) {
      context.isSudo || hasMatchingRole(context, createRightsRoles)
    } else {
      // Users under full security checks may only be created by those with create rights who can also grant roles
      context.isSudo ||
        (hasMatchingRole(context, createRightsRoles) && !context.getSession.getGrantableRoleNames.isEmpty)
    }
  }

  /**
   * Uses only roles from accesses with the delete flag and ignores their XPath constraints.
   */
  def hasDeleteRightsIgnoringXPath(context: IContext): Boolean = {
    context.isSudo || hasMatchingRole(context, deleteRightsRolesIgnoringXPath)
  }

  def getModelEntity: ModelEntity = modelEntity

  def setId(newId: Short): Unit = {
    id = newId
  }

  def setRemotePrimaryKeyAttributes(attributes: List[MetaPrimitive]): Unit = {
    remotePrimaryKeyAttributes = attributes
  }

  /**
   * Local entities and entities with other sources are always creatable; remote ones follow their
   * source's creatable flag.
   */
  def isCreatable: Boolean = {
    modelEntity.source match {
      case Some(remoteEntitySource: ModelRemoteEntitySource) => remoteEntitySource.creatable
      case _ => true
    }
  }

  /**
   * True when at least one of the session's role names is in the given set; an empty set always
   * gives false.
   */
  private def hasMatchingRole(context: IContext, roles: immutable.Set[String]): Boolean = {
    context.getSession.getUserRolesNames.asScala.exists(roleName => roles.contains(roleName))
  }
}

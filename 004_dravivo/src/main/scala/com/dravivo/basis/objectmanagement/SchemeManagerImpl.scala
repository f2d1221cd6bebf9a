/*
 * Builds Dravivo object instances from per-type prototypes and sets their delete, read and write
 * rights from meta-object access rules, as the OSGi `SchemeManager` service. `getInstance` derives
 * an object from the prototype held under its type name, either for a type plus identifier or from
 * a database `DataRow`. For a row, it copies member values and then applies the row's per-column
 * rights, falling back to the row's access list. When meta objects carry XPath-constrained rules,
 * `refreshObjectAccessRulesWithXpathConstraints` and `retrieveAndSetObjectAccess` send a
 * rights-only identifier request over the connection bus and apply the returned access lists.
 * Where no access list exists, every helper defaults to allowing access unless the model's
 * security level is `CHECKEVERYTHING`.
 */
package com.dravivo.basis.objectmanagement

import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.basis.connectionbus.requests.types.IdentifierGetRequest
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.core.CoreException
import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.shared.util.TryUtils
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.{IMetaEnumeration, IMetaObjectAccess}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Only `projectModelStore` is null-checked while constructing; the by-name `dravivoObjects` and
 * `scheme` arguments are not evaluated here at all.
 */
@Component(service = Array(classOf[SchemeManager]))
class SchemeManagerImpl(connectionBus: ConnectionBus,
                        logManger: ILogManager,
                        dravivoObjects: => Map[String, DravivoObject],
                        projectModelStore: ProjectModelStore,
                        scheme: => Scheme) extends SchemeManagerImplBase {

  require(projectModelStore != null, "Model project store must not be null")

  private val logger: ILogNode = getLogger("SchemeManager")

  @Activate
  def this(@Reference connectionBus: ConnectionBus,
           @Reference logManger: ILogManager,
           @Reference dravivoObjectFactory: DravivoObjectFactory,
           @Reference projectModelStore: ProjectModelStore,
           @Reference schemeFactory: SchemeFactory) {
    // Both factory arguments go to by-name parameters, so the factory is called again on every use
    // of `dravivoObjects` or `scheme`, not once at activation.
    this(
      connectionBus,
      logManger,
      dravivoObjectFactory.getDravivoObjectsByName,
      projectModelStore,
      schemeFactory.scheme
    )
  }

  /**
   * These accessors supply the constructor arguments to `SchemeManagerImplBase`; `getScheme`
   * re-evaluates the by-name `scheme` on each call.
   */
  override protected def getScheme(): Scheme = scheme

  override protected def getProjectModelStore(): ProjectModelStore = projectModelStore

  override protected def getConnectionBus(): ConnectionBus = connectionBus

  override protected def getLogManager(): ILogManager = logManger

  /**
   * Debug texts logged when a refresh ends early without touching any rights.
   */
  val REFRESH_ABORTED_IN_SYSTEM_SESSION = "Refresh of access rules aborted as they are not applied in a system session"
  val NO_ACCESS_RULES_WITH_XPATH = "Refresh of access rules is aborted because metaobjects of Dravivo objects contain no access rules with XPath constraints"
  /**
   * In a system session nothing is refreshed and only a debug line is logged; otherwise the
   * objects are cast and handed to `refreshAccessRights`.
   */
  override def refreshObjectAccessRulesWithXpathConstraints(context: IContext, dravivoObjectList: List[IDravivoObject]): Unit = {
    require(context != null, "Context cannot be null")
    require(dravivoObjectList != null, "Cannot retrieve rights on a null Dravivo object list")

    if (context.getSession.isSystemSession) {
      logger.debug(REFRESH_ABORTED_IN_SYSTEM_SESSION)
    } else {
      // Every element must be a `DravivoObject`, otherwise the cast throws `ClassCastException`.
      refreshAccessRights(context, dravivoObjectList.map(_.asInstanceOf[DravivoObject]))
    }
  }

  /**
   * True when at least one access allows deleting, so an empty collection yields false.
   */
  private def providesDeleteAccess(metaObjectAccesses: Iterable[IMetaObjectAccess]): Boolean = {
    metaObjectAccesses.exists(_.isAllowDelete)
  }

  /**
   * As with delete, an empty sequence grants no read access to the member.
   */
  private def providesReadAccess(memberName: String, metaObjectAccess: Seq[IMetaObjectAccess]): Boolean = {
    metaObjectAccess.exists(_.providesReadAccess(memberName))
  }

  private def providesWriteAccess(memberName: String, metaObjectAccess: Seq[IMetaObjectAccess]): Boolean = {
    metaObjectAccess.exists(_.providesWriteAccess(memberName))
  }

  /**
   * Only objects whose meta object has XPath-constrained rules are queried, so objects without
   * such rules keep the rights they already have.
   */
  private def refreshAccessRights(context: IContext, dravivoObjectList: List[DravivoObject]) {
    // If two objects share an id, `toMap` keeps the later one, and returned rows map only to that
    // object.
    val id2object: Map[Long, DravivoObject] = dravivoObjectList.map { obj => (obj.getId.toLong: Long) -> obj }.toMap
    val objectsWithXpathAccessRules: List[DravivoObject] = dravivoObjectList
      .filter(obj => !obj.getMetaObject.getMetaObjectAccessesWithXPath(context).isEmpty)

    // Rows whose access list is `None` add no entries, so their objects are left unchanged; a
    // primary key repeated across rows keeps the last row's list.
    def collectAccessRules(dataTable: com.dravivo.basis.connectionbus.data.DataTable) = {
      // Every row's primary key must be the id of one of the passed objects, otherwise `id2object`
      // throws `NoSuchElementException`. This happens outside the `Try`, so it is not wrapped in
      // `DravivoRuntimeException`.
      dataTable.getRows.asScala.flatMap { row => row.getMetaObjectAccessList.map(id2object(row.primaryKey) -> _) }.toMap: Map[DravivoObject, Seq[IMetaObjectAccess]]
    }

    // The request names only the objects with XPath rules and asks for rights alone, not member
    // values.
    def createIdentifierRequest = {
      val request = getConnectionBus().createIdentifierGetRequest
      logger.trace(s"objectsWithXpathAccessRules: $objectsWithXpathAccessRules")
      objectsWithXpathAccessRules.map(_.getId).foreach(identifier => request.addIdentifier(identifier))
      request.setRetrieveOnlyRights(true)
      request
    }

    if (objectsWithXpathAccessRules.isEmpty) {
      logger.debug(NO_ACCESS_RULES_WITH_XPATH)
    } else {
      val request = createIdentifierRequest
      Try {
        // Only this call is inside the `Try`; exceptions raised while applying the returned rights
        // propagate unchanged.
        getConnectionBus().doRequest(context, request)
      } match {
        case util.Success(maybeDataTable) =>
          // Use a sudo context when changing the access rights of the members, because the current user may not have write access to the listed member.
          // We already use an overrideXxxAccess method so this does not degrade security
          val sudoContext: IContext = context.createSudoClone
          // An absent data table folds to an empty map, so no rights are overridden.
          maybeDataTable.fold(Map[DravivoObject, Seq[IMetaObjectAccess]]())(collectAccessRules).foreach {
            case (dravivoObject, metaObjectAccessList) => {
              dravivoObject.overrideDeleteRights(providesDeleteAccess(metaObjectAccessList))
              // Members are fetched through the sudo clone, while the override calls still receive
              // the caller's context.
              dravivoObject.getMembers(sudoContext).values.asScala.foreach { member =>
                member.overrideReadAccess(context, providesReadAccess(member.getName, metaObjectAccessList))
                member.overrideWriteAccess(context, providesWriteAccess(member.getName, metaObjectAccessList))
              }
            }
          }
        case util.Failure(e) => throw new DravivoRuntimeException("Object access cannot be retrieved.", e)
      }

    }
  }

  /**
   * Returns null, not an exception, when no enumeration has that name.
   */
  override def getEnumeration(enumerationName: String): IMetaEnumeration = {
    scheme.getEnumerationsByName.get(enumerationName).orNull
  }

  @throws[CoreException]
  override def getInstance(context: IContext, objectType: String, id: IDravivoIdentifier): DravivoObject = {
    val metaObject: MetaObject = getMetaObject(objectType)
    if (!context.isSudo && !metaObject.hasCreateRights(context)) {
      val message: String = "User '" + context.getSession.getUserName + "' attempted to create an object of type '" + metaObject.getName + "', but does not have the required permissions."
      getLogger("Core").warn(message)
      throw new SecurityRuntimeException(message)
    }
    try {
      // An unknown `objectType` makes the map lookup throw `NoSuchElementException`, which the
      // catch below does not turn into `CoreException`.
      val mxObject = dravivoObjects(objectType) withId id
      // System sessions get no security initialization, but the state is still set to
      // `INSTANTIATED`.
      if (!context.getSession.isSystemSession) {
        mxObject.initializeSecurity(context)
      }
      mxObject.setState(IDravivoObject.ObjectState.INSTANTIATED)
      mxObject
    } catch {
      case e: CloneNotSupportedException => throw new CoreException("Cloning DravivoObject of type '" + objectType + "' failed", e)
    }
  }

  @throws[CoreException]
  override def getInstance(context: IContext, row: DataRow): DravivoObject = {
    require(Option(row).isDefined, "Data row should not be null")
    try {
      // The prototype is chosen by the row's specific table name and keyed by the row's primary
      // key value.
      val mxObject = dravivoObjects(row.getSpecificTableName) withId row.getPrimaryKeyValue
      if (!context.isSudo) {
        setObjectAccess(mxObject, row.getMetaObjectAccessList)
      }
      val sudoContext = context.createSudoClone
      for (member <- mxObject.getMembers(sudoContext).values.asScala if !member.isVirtual) {
        setMemberValue(context, sudoContext, mxObject, row, member)
      }
      if (!context.isSudo) {
        for (member <- mxObject.getMembers(sudoContext).values.asScala) {
          initializeSecurity(context, row, member)
        }
      }
      mxObject
    } catch {
      case e: CloneNotSupportedException => throw new CoreException("Cloning Dravivo Object of type '" + row.getSpecificTableName + "' failed", e)
    }
  }

  /**
   * Each call re-evaluates the prototype map and returns a fresh clone of every prototype.
   */
  override def getAllDravivoObjects(): Iterable[IDravivoObject] = {
    dravivoObjects.values.map(x => x.createClone)
  }

  /**
   * The entity id is derived from the object id; zero fails the `require` with
   * `IllegalArgumentException`, and an entity with no meta object raises `CoreRuntimeException`.
   */
  override def getMetaObject(id: Long): MetaObject = {
    val entityId: Short = DravivoIdentifier.getEntityId(id)
    require(entityId != 0, "Entity id should be not zero")
    Option(getScheme().getMetaObject(entityId)) getOrElse {
      throw new CoreRuntimeException(s"The provided entity id '$entityId' has no corresponding meta object name")
    }
  }
  
  /**
   * Resolves the member's column: for table `Order` and member `Total`, it uses column `Total` if
   * the schema has it, else `Order.Total`. A non-virtual member with such a column takes the row's
   * per-column read and write flags; otherwise the row's access list decides.
   */
  private def initializeSecurity(context: IContext, row: DataRow, member: DravivoObjectMember[_]): Unit = {
    val memberName: String = member.getName
    val columnName: String = if (row.getSchema.hasColumn(memberName)) {
      memberName
    } else {
      row.getSpecificTableName + '.' + memberName
    }
    if (!member.isVirtual && row.getSchema.hasColumn(columnName)) {
      // In a system session a column-backed member keeps its rights unchanged.
      if (!context.getSession.isSystemSession) {
        member.setReadAccess(context, row.hasReadAccess(row.getColumnIndex(columnName)))
        member.setWriteAccess(context, row.hasWriteAccess(row.getColumnIndex(columnName)))
      }
    } else {
      setMemberAccess(
        context,
        member,
        row.getMetaObjectAccessList
      )
    }
  }

  override def retrieveAndSetObjectAccess(context: IContext, dravivoObject: DravivoObject) {
    val metaObject: MetaObject = dravivoObject.getMetaObject
    // Without XPath rules, the static accesses decide the rights without a database round trip.
    // With them, the first row of the rights-only query decides, so an empty table makes `get(0)`
    // fail and the error is rethrown as `DravivoRuntimeException`.
    val metaObjectAccess = if (metaObject.getMetaObjectAccessesWithXPath(context).isEmpty) {
      Option(metaObject.getMetaObjectAccessesWithoutXPath(context).asScala.toSeq)
    } else {
      import TryUtils._
      val request: IdentifierGetRequest = getConnectionBus().createIdentifierGetRequest
      request.addIdentifier(dravivoObject.getId)
      request.setRetrieveOnlyRights(true)
      Try {
        getConnectionBus()
          .doRequest(context, request)
          .flatMap(_.getRows.get(0).getMetaObjectAccessList)
      }.getOrRecover(e => {
        throw new DravivoRuntimeException("Object access cannot be retrieved.", e)
      })
    }
    // The object's delete rights are set first, then the same access list is applied to every
    // member.
    setObjectAccess(dravivoObject, metaObjectAccess)
    // Members are listed with a sudo clone, but their rights are set against the caller's context.
    dravivoObject.getMembers(context.createSudoClone).values.forEach(x => setMemberAccess(context, x, metaObjectAccess))
  }

  private def setObjectAccess(dravivoObject: DravivoObject,
                              metaObjectAccessList: Option[Seq[IMetaObjectAccess]]): Unit = {
    // `Some` decides by the accesses, so `Some(Nil)` denies delete; `None` allows delete unless
    // the security level is `CHECKEVERYTHING`.
    val deleteRights = metaObjectAccessList match {
      case Some(accessList) =>
       providesDeleteAccess(accessList)
      case None =>
        getProjectModelStore().getSecurity.securityLevel != ModelSecurityLevel.CHECKEVERYTHING
    }
    dravivoObject.setDeleteRights(deleteRights)
  }

  private def setMemberAccess(context: IContext,
                              member: DravivoObjectMember[_],
                              maybeMetaObjectAccesses: Option[Seq[IMetaObjectAccess]]): Unit = {
    // Without an access list, as for the delete rights, access is allowed unless the model's
    // security level is `CHECKEVERYTHING`.
    val allowed = getProjectModelStore().getSecurity.securityLevel != ModelSecurityLevel.CHECKEVERYTHING
    // For example, if one access grants read on `Total` and none grants write, `Total` becomes
    // readable but not writable; `Some` of an empty list denies both, unlike `None`.
    member.setReadAccess(context, maybeMetaObjectAccesses.fold(allowed)(providesReadAccess(member.getName, _)))
    member.setWriteAccess(context, maybeMetaObjectAccesses.fold(allowed)(providesWriteAccess(member.getName, _)))
  }
}

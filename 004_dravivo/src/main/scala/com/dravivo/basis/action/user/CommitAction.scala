/*
 * Commits a batch of objects to data storage as a user action. executeAction first checks the user
 * licence limit and entity access, then sends the persistable objects to the connection bus. They
 * go as one create request and one update request, and each stored object is then post-processed
 * for its version, state and file contents. Afterwards onCommit runs on every object not left
 * AUTOCOMMITTED. Storage exceptions are turned into user or runtime exceptions, and on any failure
 * the persistable objects get back the states they had before the commit.
 */
package com.dravivo.basis.action.user

import scala.language.postfixOps
import com.dravivo.basis.action.user.commithandling.{AutoCommitAdministration, EmptyAutoCommitAdministration}
import com.dravivo.basis.connectionbus.requests.StoreType
import com.dravivo.basis.connectionbus.requests.types.StoreRequest
import com.dravivo.basis.objectmanagement.member.DravivoBinaryImpl
import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation
import com.dravivo.systemwideinterfaces.connectionbus.data.ConcurrentModificationRuntimeException
import com.dravivo.systemwideinterfaces.connectionbus.data.UniqueConstraintViolationRuntimeException
import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.datastorage.exception.{ConcurrentModificationException, UniqueConstraintViolationException, UniqueConstraintViolationDetails}
import com.dravivo.basis.objectmanagement.{DravivoObject, DravivoObjectMember}
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.{UserAction, UserException, IDravivoIdentifier, IDravivoObject, IDravivoObjectMember}
import org.json.JSONObject
import java.util.Collections
import scala.jdk.CollectionConverters._
import scala.util.Failure
import com.dravivo.util.ContextUtil._
/**
 * autoCommitAdministration is a by-name parameter, so it is evaluated again on each
 * isAutoCommitted lookup in toStoreRequests. queryTimeout is set on both store requests.
 */
class CommitAction(
  component: LocalComponent,
  creatingContext: Context,
  mxObjects: List[IDravivoObject],
  queryTimeout: Int,
  autoCommitAdministration: => AutoCommitAdministration,
  autoCommittingObjects: Set[IDravivoIdentifier])
    extends UserAction[List[IDravivoObject]](
      creatingContext) {

  /**
   * Uses a timeout of 0, an empty auto-commit administration and no auto-committing ids.
   */
  def this(component: LocalComponent, creatingContext: Context, mxObjects: List[IDravivoObject]) = this(component, creatingContext, mxObjects, 0, EmptyAutoCommitAdministration, Set.empty[IDravivoIdentifier])

  // Fails with IllegalArgumentException at construction when the list is null.
  require (mxObjects != null, "mxObjects should not be null")

  private val optimisticLockingEnabled = component.runtime.getModelProjectStore.getProjectSettings.modelSettings.enableDataStorageOptimisticLocking
  private val connectionBus = component.connectionBus
  /**
   * Holds the distinct type names of the objects; equals, hashCode and the empty-batch shortcut in
   * executeAction rely on it.
   */
  private[user] val entityNames = mxObjects.map(_.getType).toSet

  {
    setMetaInfo(new JSONObject().put("type", "CommitAction"))
  }

  /**
   * An empty list skips all work and is returned as is. Objects of non-persistable entities are
   * access-checked and get onCommit, but they are not stored.
   */
  override def executeAction() = {
    if (entityNames.nonEmpty) {
      checkUserLimitations()
      val entities = mxObjects.map(_.getMetaObject).distinct
      entities foreach getContext.checkHasMveAccess
      commitPersistableObjects(entities filter {_.isPersistable})
      mxObjects foreach { mxobject =>
        if (mxobject.getState != IDravivoObject.ObjectState.AUTOCOMMITTED)
          mxobject.asInstanceOf[DravivoObject].onCommit(context())
      }
    }
    mxObjects
  }

  private def checkUserLimitations(): Unit = {
    // Counts only objects whose type is a subclass of System.User, checked through isSubClassOf.
    val userEntityNames = entityNames.filter(name => component.core.isSubClassOf("System.User", name))
    if (userEntityNames.nonEmpty) {
      val sudoContext = if (getContext.isSudo) getContext else getContext.createSudoClone
      // A user counts when it is named and active and is either new or was inactive before. For
      // example, a new non-anonymous user with Active true counts 1, and an existing user that was
      // already active counts 0. All reads use a sudo context, and wasInactiveUser is a def, so
      // the original value is read only for objects that are not new.
      val amountOfActivatedUsers = mxObjects.filter(obj => userEntityNames.contains(obj.getType)).count { user =>
        def wasInactiveUser = !user.getMember(sudoContext, "Active").getOriginalValue(sudoContext).asInstanceOf[Boolean]
        val isActiveNamedUser = !user.getValue[Boolean](sudoContext, "IsAnonymous") && user.getValue(sudoContext, "Active")
        isActiveNamedUser && (user.isNew || wasInactiveUser)
      }
      component.licenseUtil.checkUserLimitations(false, true, amountOfActivatedUsers)
    }
  }

  private def commitPersistableObjects(entities: List[IMetaObject]): Unit = {
    val persistableObjects = mxObjects.filter(_.getMetaObject.isPersistable)
    // Captured before storing so the catch-all recovery below can put each object back into its
    // pre-commit state.
    val initialStateById = persistableObjects.map(obj => (obj.getId, obj.getState)).toMap

    // a unique constraint violation applies to the single entity only
    def areDetailsApplicable(a: UniqueConstraintViolationDetails): Boolean = {
      entities.sizeIs == 1 && component.core.isSubClassOf(a.objectName, entities.head.getName)
    }

    // The uniqueness pre-check runs only when exactly one persistable object is committed.
    if (persistableObjects.size == 1) new UniquenessChecker(getContext(), component).check(persistableObjects, entities.head)

    // The first recoverWith maps datastorage exceptions to their runtime or user equivalents. The
    // second matches any Exception, including the mapped ones, restores the states and keeps the
    // failure. The final get rethrows it.
    scala.util.Try {
      commit(persistableObjects)
    } recoverWith {
      case e: UniqueConstraintViolationException => e.details match {
          case Some(a) if areDetailsApplicable(a) => Failure(toDataValidationUserException(entities.head, a))
          case _ => Failure(new UniqueConstraintViolationRuntimeException(e.message))
      }
      case e: ConcurrentModificationException => Failure(new ConcurrentModificationRuntimeException(e))
    } recoverWith {
      case e: Exception =>
        // restore initial state
        persistableObjects foreach { obj => obj.asInstanceOf[DravivoObject].setState(initialStateById(obj.getId())) }
        Failure(e)
    } get
  }

  private def toDataValidationUserException(entity: IMetaObject, details: UniqueConstraintViolationDetails): UserException = {
    // Option drops members for which no validation list is returned.
    val memberValidations = details.memberNames.flatMap{ name => Option(entity.getDataValidationsByMember(name).asScala) } // per unique constraint member there is a list of validations
    // Takes the UniqueValidation from the first member list that has one.
    val uniqueValidation = memberValidations.flatMap { _.collectFirst { case uv: UniqueValidation => uv } }.headOption // per list there could be a unique validation

    uniqueValidation.map { uv =>
      val message = component.core.getInternationalizedString(getContext, uv.i18nMessageKey())
      val dvInfo = new DataValidationInfo(details.objectId)
      dvInfo.addErrorField(uv.getMetaPrimitive.getName, message, Collections.singletonList(uv))
      new UserException(dvInfo)
    } getOrElse {
      throw new AssertionError("assertion failed: data validations should contain at least one unique validation in case there is a unique constraint violation")
    }
  }

  private[user] def commit(persistableObjects: List[IDravivoObject]): Unit = {
    def postProcess(mxObject: IDravivoObject): Unit = {
      // increment optimistic version
      if (optimisticLockingEnabled) {
        // The version is read with a sudo context and raised by one, so a stored version 3 becomes
        // 4.
        val newValue = (mxObject.getValue(getContext.createSudoClone(), "MxObjectVersion").asInstanceOf[Long]) + 1L
        setOptimisticLockVersion(mxObject, newValue)
      }

      // The state is tested before it is changed here. A non-NORMAL object listed in
      // autoCommittingObjects becomes AUTOCOMMITTED; every other object becomes NORMAL and is
      // reported to the context's internal state.
      if (mxObject.getState != IDravivoObject.ObjectState.NORMAL && autoCommittingObjects.contains(mxObject.getId)) {
        mxObject.asInstanceOf[DravivoObject].setState(IDravivoObject.ObjectState.AUTOCOMMITTED)
      } else {
        mxObject.asInstanceOf[DravivoObject].setState(IDravivoObject.ObjectState.NORMAL)
        getContext().internalState.onCommit(mxObject.getId)
      }

      if (component.core.isSubClassOf("System.FileDocument", mxObject.getType)) {
        mxObject.getMember(getContext(), "Contents") match {
          // Only a Contents binary marked CHANGED is written out as file document content.
          case binreq: DravivoBinaryImpl if (binreq.getState == IDravivoObjectMember.MemberState.CHANGED) =>
            binreq.commitValueAsFileDocument(getContext())
          case _ ⇒
        }
      }
    }

    val (inserts, updates) = toStoreRequests(persistableObjects)
    // Inserts are sent before updates, and an empty request is never sent.
    if (!inserts.getObjects.isEmpty) connectionBus.doRequest(getContext, inserts)
    if (!updates.getObjects.isEmpty) connectionBus.doRequest(getContext, updates)

    // Runs only after both requests have succeeded. If doRequest throws, no post-processing
    // happens and the caller's recovery restores the states.
    persistableObjects foreach postProcess
  }

  private def toStoreRequests(persistableObjects: List[IDravivoObject]): (StoreRequest, StoreRequest) = {
    def addToRequestAndHandle(req: StoreRequest, mxObject: IDravivoObject, isNew: Boolean): Unit = {
      // set initial optimistic lock version on new objects
      if (optimisticLockingEnabled && isNew) setOptimisticLockVersion(mxObject, 0L)
      req.addObject(mxObject)
    }

    val inserts = connectionBus.createStoreRequest(StoreType.CREATE)
    inserts.setQueryTimeout(queryTimeout)
    val updates = connectionBus.createStoreRequest(StoreType.UPDATE)
    updates.setQueryTimeout(queryTimeout)

    persistableObjects foreach { obj =>
      obj.getState match {
        // An INSTANTIATED object that is already auto-committed is not created again; it can only
        // fall through to the update case.
        case IDravivoObject.ObjectState.INSTANTIATED if !autoCommitAdministration.isAutoCommitted(obj.getId) => addToRequestAndHandle(inserts, obj, true)
        // Any other object is stored only when isChanged reports changes; the rest are left out of
        // both requests.
        case _ if obj.isChanged => addToRequestAndHandle(updates, obj, false)
        case _ =>
      }
    }

    (inserts, updates)
  }

  private def setOptimisticLockVersion(mxObject: IDravivoObject, value: Long): Unit = {
    // A sudo context is used so that setting the version member is not limited by the user's
    // rights.
    val member = mxObject.getMember(getContext().createSudoClone(), "MxObjectVersion").asInstanceOf[DravivoObjectMember[Long]]
    member.setInitialValue(value)
  }

  override def equals(other: Any) = other match {
    // Equality compares only the set of entity names, so two actions over different objects of the
    // same types are equal.
    case that: CommitAction => (that canEqual this) && (that.entityNames == entityNames)
    case _ => false
  }

  def canEqual(other: Any): Boolean = other.isInstanceOf[CommitAction]

  /**
   * Derived only from entityNames, which keeps it consistent with equals.
   */
  override def hashCode(): Int = 41 * (41 + entityNames.hashCode)
}

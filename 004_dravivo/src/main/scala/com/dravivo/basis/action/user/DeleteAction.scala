/*
 * Deletes objects grouped by entity type: it removes them from the database and file storage, and
 * strips references that other in-memory objects hold to them. The companion's createDeleteActions
 * builds one DeleteAction per type. executeAction then gathers delete-behaviour targets and
 * referencing parents and snapshots them in an OriginalMapper. It deletes the targets through
 * nested non-transactional actions, sends one database delete request and scrubs incoming
 * references. On any exception it rolls back, restores the snapshot and rethrows. Parents are
 * searched in both the runtime state and the variables of microflows on the action stack, so
 * objects not yet stored are cleaned as well.
 */
package com.dravivo
package basis.action.user

import basis.action.Context
import basis.component.InternalCore
import basis.objectmanagement.member.DravivoObjectReferencingMember
import com.dravivo.core.objectmanagement.member.DravivoBinaryFileStore
import com.dravivo.util.ContextUtil.RichContext
import com.dravivo.datastorage.exception.ConcurrentModificationException
import com.dravivo.systemwideinterfaces.connectionbus.data.ConcurrentModificationRuntimeException
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner
import org.json.JSONObject

import java.{util => ju}
import basis.connectionbus.requests.StoreType
import basis.objectmanagement.meta.metamodel.MetaObject
import basis.objectmanagement.DeleteBehaviorUtil
import basis.value.{ListValue, ObjectValue}
import com.google.common.collect.Iterables
import com.dravivo.basis.component.OriginalMapper
import com.dravivo.core.internal.ICore
import com.dravivo.modules.microflowengine.microflow.Microflow

import scala.jdk.CollectionConverters._

object DeleteAction {
  /**
   * Logs a warning naming the object's id, its type and the user, then throws a Security
   * UserException with a localized message. A system session is named by its bare user name; any
   * other session gets the prefix "user ".
   */
  def validateSecurity(core: ICore, context: IContext, mxObject: IDravivoObject) {
    if (!mxObject.hasDeleteRights(context)) {
      val userName = context.getSession.getUserName
      val userInfo = if (context.getSession.isSystemSession) userName else {
        "user " + userName
      }
      val message = "Deleting object %s of type %s by %s failed for security reasons.".format(
                        mxObject.getId.toLong(), mxObject.getType, userInfo)
      core.getLogger("Core").warn(message)
      throw new UserException(
        UserException.ExceptionCategory.Security,
        context.asInstanceOf[Context]
          .getSession
          .getComponent
          .i18nModule
          .getInternationalizedStringForSystemText(context, "dravivo.platform.deleting_object_failed_because_of_security")
      )
    }
  }

  /**
   * Returns the objects in state or microflow scope that hold a reference to any deleted id.
   * Candidate types come only from the type of the first id, so all ids must share one type, which
   * DeleteAction's constructor enforces. An empty set returns at once without touching the scheme
   * manager.
   */
  private def findParents(
    deletedIds: Set[IDravivoIdentifier]
  )(
    implicit context: IContext
  ): Seq[IDravivoObject] = {
    if (deletedIds.nonEmpty) {
      // This is lazy because objectsInStateOrScope takes types by name and may read it many times.
      // The meta lookup then runs at most once, and only if it is needed.
      lazy val associatedTypes = {
        val deletedType = context
          .asInstanceOf[Context]
          .getSession
          .getComponent
          .schemeManager
          .getMetaObject(deletedIds.head.getObjectType)
        val parents = deletedType
          .getMetaAssociationsChild
          .asScala
          .map(_.getParent)
          .toSet
        // Associations owned by both sides also add their child type as a candidate when the
        // deleted type is their parent.
        val childrenForOwnerBoth = deletedType
          .getMetaAssociationsParent
          .asScala
          .filter(a => a.getOwner == AssociationOwner.BOTH && a.getParent == deletedType)
          .map(_.getChild)
        parents ++ childrenForOwnerBoth
      }

      // True when any referencing member points at one of the deleted ids; members of every other
      // kind count as false.
      def referencesDeletedId(obj: IDravivoObject): Boolean =
        obj.getMembers(context)
          .values()
          .asScala
          .exists {
            case refMember: DravivoObjectReferencingMember => refMember.hasReferenceTo(context, deletedIds)
            case _                                           => false
          }

      objectsInStateOrScope(associatedTypes)
        .filter(referencesDeletedId)
        .toSeq
    } else Seq.empty
  }

  /**
   * The ids are turned into a set so duplicates collapse. Each parent found then has every
   * association where its type is the parent cleared of those ids.
   */
  private[user] def deleteIncomingRefsFromState(
    deletedIds: Seq[IDravivoIdentifier]
  )(
    implicit context: IContext
  ) {
    val uniqueDeletedIds = deletedIds.toSet
    findParents(deletedIds.toSet).foreach(removeIdsFromAssociations(_, uniqueDeletedIds))
  }

  /**
   * Takes the members of every association in which each source object's type is the parent, and
   * removes the ids of the target objects from them. executeAction passes the parents it found
   * before anything was deleted.
   */
  private[action] def removeIncomingRefs(
    from: Seq[IDravivoObject],
    to:   Seq[IDravivoObject]
  )(
    implicit context: IContext
  ) {
    val incomingRefs = from.flatMap(findAssociations)
    val toIds        = to.map(_.getId).toSet
    incomingRefs.foreach(removeIdsFromAssociation(_, toIds))
  }

  /**
   * Builds a lazy iterator over objects from the runtime state, then single-object and list
   * variables of every Microflow on the action stack. It keeps only non-null objects whose meta
   * object is a subclass of one of the given types.
   */
  private def objectsInStateOrScope(
    types: => Set[MetaObject]
  )(
    implicit context: IContext
  ): Iterator[IDravivoObject] = {
    // An empty list holds nothing relevant; a list starting with null cannot be judged by its head
    def mayContainRelevantObjects(list: ju.List[IDravivoObject]): Boolean = {
      if (list.isEmpty)
        false
      else if (list.get(0) == null)
        true
      else {
        // A list is judged by its first element: the last entry of that element's super-object
        // list, or its own meta object when the list is empty. The list is expanded only if some
        // requested type is a subclass of that meta object.
        val superMetaObject = {
          val head = list.get(0)
          Iterables.getLast(head.getMetaObject.getSuperObjects, head.getMetaObject)
        }
        types.exists(_.isSubClassOf(superMetaObject))
      }
    }

    def isRelevantObject(dravivoObject: IDravivoObject) =
      dravivoObject != null && types.exists(t => dravivoObject.getMetaObject.isSubClassOf(t))

    val objsInState = context
      .runtimeState
      .retrieve
      .iterator
    val objsInScope = context.getActionStack
      .asScala
      .iterator
      .collect { case microflow: Microflow => microflow }
      .flatMap {
        _.getScope
          .getVariables
          .valuesIterator
          .collect {
            // Single object variables are always passed through here, even null ones;
            // isRelevantObject filters them afterwards.
            case ObjectValue(dravivoObject)                                   => Iterator(dravivoObject)
            case ListValue(mxObjects) if mayContainRelevantObjects(mxObjects) => mxObjects.asScala.iterator
          }
      }
      .flatten
    (objsInState ++ objsInScope).filter(isRelevantObject)
  }

  /**
   * Looks up, by name, the member for each association in which the object's type is the parent.
   */
  private def findAssociations(dravivoObject: IDravivoObject)(implicit context: IContext): Iterable[IDravivoObjectMember[_]] =
    dravivoObject.getMetaObject
      .getMetaAssociationsParent
      .asScala
      .map(a => dravivoObject.getMember(context, a.getName))

  private def removeIdsFromAssociations(
    dravivoObject: IDravivoObject,
    ids:          Set[IDravivoIdentifier]
  )(
    implicit context: IContext
  ) {
    dravivoObject.getMetaObject
      .getMetaAssociationsParent
      .forEach(a => removeIdsFromAssociation(dravivoObject.getMember(context, a.getName), ids))
  }

  /**
   * Only referencing members remove ids, through onDelete; members of every other kind are left
   * unchanged.
   */
  private def removeIdsFromAssociation(
    member: IDravivoObjectMember[_],
    ids:    Set[IDravivoIdentifier]
  )(
    implicit context: IContext
  ) {
    member match {
      case referencingMember: DravivoObjectReferencingMember =>
        referencingMember.onDelete(context, ids)

      case _ =>
    }
  }

  /**
    * Creates delete actions for the input objects. Objects of the same meta entity are combined to a single action.
    */
  def createDeleteActions(
    context:           IContext,
    mxObjects:         List[IDravivoObject],
    useDeleteBehavior: Boolean,
    queryTimeout:      Int
  ): Iterable[DeleteAction] = createDeleteActions(context, mxObjects, useDeleteBehavior, queryTimeout, true)

  /**
   * Nested deletes pass transactional = false so they run inside the caller's transaction. For
   * example, three objects of A and one of B give two actions; the current identifier becomes the
   * first input object's id.
   */
  private def createDeleteActions(
    context:           IContext,
    mxObjects:         List[IDravivoObject],
    useDeleteBehavior: Boolean,
    queryTimeout:      Int,
    transactional:     Boolean
  ): Iterable[DeleteAction] = {
    require(context != null, "Context should not be null")
    require(mxObjects != null, "MxObjects should not be null")

    if (mxObjects.nonEmpty) context.setCurrentIdentifier(mxObjects.head.getId)

    val deleteActions = mxObjects.groupBy(_.getType).map {
      case (entityName, objects) =>
        val deleteAction = new DeleteAction(context, objects, useDeleteBehavior, queryTimeout, transactional)
        deleteAction.setEventObjects(objects.asJava)
        deleteAction
    }
    deleteActions
  }
}

class DeleteAction private (creatingContext: Context, mxObjects: List[IDravivoObject],
    useDeleteBehaviour: Boolean, queryTimeout: Int, transactional: Boolean)
  extends UserAction[Boolean](creatingContext) {
  import DeleteAction._

  private val component           = creatingContext.getSession.getComponent
  private val connectionBus       = component.connectionBus
  private val core: InternalCore  = component.core
  /**
   * head throws on an empty list, so every action covers at least one object.
   */
  val entityName       = mxObjects.head.getType

  require(mxObjects.forall(o => o != null && o.getType == entityName), "mxObjects should all be non-null and of type %s".format(entityName))
  setMetaInfo(new JSONObject().put("type", "DeleteAction"))

  /**
   * Returns true on success. Steps run in this order: delete-behaviour targets, the database
   * delete, incoming-reference removal, then marking the ids as deleted.
   */
  def executeAction(): Boolean = {
    val sudoContext = context.createSudoClone
    val entity = core.getMetaObject(entityName)
    context.checkHasMveAccess(entity)

    val mxObjectsIds = mxObjects.map(_.getId)
    val mxObjectsIdsSet = mxObjectsIds.toSet
    // Objects already in this action are filtered out so they are not deleted twice by nested
    // actions.
    val extraObjectsToDelete = if (useDeleteBehaviour) mxObjects
      .flatMap(x => DeleteBehaviorUtil.findObjectsToDeleteForDeleteBehaviour(creatingContext.getSession.getComponent, context, x).asScala)
      .filterNot(toDelete => mxObjectsIdsSet.contains(toDelete.getId))
    else Seq.empty
    val parents = findParents(mxObjectsIdsSet)(sudoContext)
    // The snapshot is taken before the transaction starts so undo can restore it. Nested
    // non-transactional actions snapshot nothing; the outer action's mapper already includes their
    // objects.
    val originalMapper = if (transactional) new OriginalMapper(mxObjects ++ parents ++ extraObjectsToDelete) else new OriginalMapper(Seq.empty)

    if (transactional) context.startTransaction()
    try {
      deleteExtraObjects(extraObjectsToDelete)

      // Non-persistable entities skip the database but still get their references cleared and are
      // still marked as deleted.
      if (entity.isPersistable) {
        deleteFromDatabase(context.getSession)
      }
      removeIncomingRefs(parents.toList, mxObjects)(sudoContext)

      context.markAsDeleted(mxObjectsIds)
      if (transactional) context.endTransaction()
      true
    } catch {
      case ex: Exception =>
        if (transactional) context.rollbackTransaction()
        // The snapshot is restored only after the rollback, and the original exception is then
        // rethrown.
        undoDelete(originalMapper)(sudoContext)
        throw ex
    }
  }

  /**
   * Restores each snapshotted object with the sudo context and tells the internal state that its
   * delete was undone.
   */
  private def undoDelete(originalMapper: OriginalMapper)(implicit sudoContext: Context) {
    originalMapper.currentObjects.forEach(mxObject => {
      originalMapper.restore(sudoContext, mxObject)
      context.internalState.onUndoDelete(mxObject)
    })
  }

  private def deleteExtraObjects(objectsToDelete: Seq[IDravivoObject]) {
    objectsToDelete.foreach(objectToDelete => {
      val deleteActions = createDeleteActions(context, List(objectToDelete), useDeleteBehavior = false, queryTimeout = 0, transactional = false)
      deleteActions.foreach(deleteAction => {
        component.actionManager.executeSync(deleteAction, true)
      })
    })
  }

  /**
   * Checks delete rights for every object, and stops a non-system session from deleting its own
   * System.User object. It then removes stored files and image thumbnails and sends a single
   * delete request. ConcurrentModificationException is rethrown as its runtime counterpart.
   */
  private def deleteFromDatabase(session: ISession) {
    try {
      val req = connectionBus.createStoreRequest(StoreType.DELETE)
      req.setQueryTimeout(queryTimeout)
      mxObjects.foreach { mxObject =>
        validateSecurity(core, context, mxObject)
        if (core.isSubClassOf("System.User", entityName) && !session.isSystemSession && mxObject.getId.equals(session.getUserId))
          throw new UserException(
            UserException.ExceptionCategory.DeletePrevention,
            component.i18nModule.getInternationalizedStringForSystemText(context, "dravivo.platform.cannot_delete_yourself")
          )
        req.addObject(mxObject)
      }

      val isFileDocument = core.isSubClassOf("System.FileDocument", entityName)
      for (mxObject <- mxObjects) {
        // If an object has no binary file store member but its entity is a FileDocument, the file
        // processor deletes the file instead.
        var foundDravivoBinaryFileStore = false
        mxObject.getMembers(context).values().forEach {
          case fileStore: DravivoBinaryFileStore =>
            foundDravivoBinaryFileStore = true
            fileStore.deleteFile(context)

          case _ =>
        }
        if (!foundDravivoBinaryFileStore && isFileDocument)
          component.fileDocumentProcessor.deleteFile(context, mxObject)

        if (core.isSubClassOf("System.Image", mxObject.getType)) {
          component.fileDocumentProcessor.findThumbnailForImage(context, mxObject).foreach(thumbnail => {
            // Thumbnails are deleted with a sudo clone, so the user's own rights do not apply to
            // them.
            core.delete(context.createSudoClone, thumbnail)
          })
        }
      }

      // The database request is sent only after every file and thumbnail has been deleted.
      connectionBus.doRequest(context, req)
    } catch {
      case e: ConcurrentModificationException => throw new ConcurrentModificationRuntimeException(e)
    }
  }

  override def equals(other: Any) = other match {
    // Actions are matched by entity type through core.isSubClassOf, with the other action's entity
    // name as the first argument; the objects are not compared.
    case rhs: DeleteAction => rhs.canEqual(this) && core.isSubClassOf(rhs.entityName, entityName)
    case _ => false
  }

  def canEqual(other: Any) = other.isInstanceOf[DeleteAction]

  /**
   * Computed from entityName alone, so actions of the same type over different objects hash alike.
   */
  override def hashCode() = 41 * (41 + entityName.hashCode)
}

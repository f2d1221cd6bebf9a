/*
 * Builds a bulk delete by XPath for a sudo context. The constructor asks the companion which
 * obstructions apply to the entity and refuses to construct the action when any exist.
 * executeAction then assembles an XPath text request with parameters and an optional amount, and
 * sends it as one delete-by-constraint request inside a transaction. The bus callback receives the
 * removed identifiers and updates client state. Each obstruction check in the companion yields an
 * Option, so the flattened sequence holds only the obstructions that apply, and their reasons make
 * up the error message.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.user.DeleteByXPathAction.DeleteByXPathObstruction
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.model.domainmodels.{ModelEntity, ModelEventHandler, ModelEventType}
import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{DeleteBehaviourChild, DeleteBehaviourParent}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, UserAction}
import com.dravivo.util.ContextUtil.RichContext

import scala.jdk.CollectionConverters._
import scala.util.Try

/** This action deletes all the objects that match the retrieval criteria with a single request, without triggering events nor individual delete behavior. It can thus be seen as
  * "quick delete". The deletion is also reflected into the client state.
  *
  * It is only allowed in a sudo context, and only for entities without delete behaviour, delete action listeners or a System.FileDocument generalization.
  */
class DeleteByXPathAction(
    creatingContext: IContext,
    entity: IMetaObject,
    constraint: String,
    parameters: Map[String, Any],
    maybeLimit: Option[Long] = None
)(connectionBus: ConnectionBus, modelStore: ComponentModelStore)
    extends UserAction[Boolean](creatingContext) {

  // require throws IllegalArgumentException at construction, so a non-sudo context fails before
  // any request is built.
  require(
    context().isSudo,
    s"Deleting by XPath is only supported in a sudo context."
  )

  /**
   * Computed eagerly in the constructor; the cast throws ClassCastException if entity is not a
   * MetaObject.
   */
  val obstructions: Seq[DeleteByXPathObstruction] =
    DeleteByXPathAction.deleteByXPathObstructions(entity.asInstanceOf[MetaObject], modelStore)
  require(
    obstructions.isEmpty,
    s"The entity $entity cannot be deleted by XPath because:${obstructions.map(_.reason).mkString("\n  ", "\n  ", "\n")}"
  )

  override def executeAction(): Boolean = {

    val request = connectionBus.createXPathTextGetRequest
    // The constraint is appended verbatim to the entity name, e.g. name Mod.Item and constraint
    // [Amount > $min] give //Mod.Item[Amount > $min].
    request.setQuery(s"//${entity.getName}$constraint")
    val parameterMap = request.createParameterMap
    // Each map entry becomes a request parameter under the same name, so names must match the
    // variables used in the constraint.
    parameters foreach { case ((name, value)) =>
      parameterMap.put(name, value)
    }
    request.setParameters(parameterMap)
    // A retrieval schema is attached only when a limit is given, with its amount set to that
    // limit.
    maybeLimit.foreach { limit =>
      val retrievalSchema = connectionBus.createRetrievalSchema
      retrievalSchema.setAmount(limit)
      request.setRetrievalSchema(retrievalSchema)
    }

    // Stays false unless the bus invokes the callback, so the result tells whether any objects
    // were reported deleted.
    var objectsDeleted = false
    context().withTransaction {
      // A failure of the delete request rolls the transaction back, and .get then rethrows it.
      Try {
        connectionBus.doDeleteByConstraintRequest(
          context,
          request,
          { objects: Seq[IDravivoIdentifier] =>
            objectsDeleted = true
            // Incoming references are cleared from state before the objects themselves are marked
            // deleted.
            DeleteAction.deleteIncomingRefsFromState(objects)(context)
            context.markAsDeleted(objects)
          }
        )
      }
    }.get

    objectsDeleted
  }

}

object DeleteByXPathAction {

  /**
   * An empty result means no obstruction applies and the entity may be deleted by XPath.
   */
  def deleteByXPathObstructions(entity: MetaObject, modelStore: ComponentModelStore): Seq[DeleteByXPathObstruction] =
    Seq(
      HasDeleteBehaviour(entity),
      InheritsFromFileDocument(entity),
      HasDeleteActionListeners(entity, modelStore)
    ).flatten

  sealed abstract class DeleteByXPathObstruction(val reason: String)

  case class HasDeleteBehaviour private (associations: Seq[IMetaAssociation]) extends DeleteByXPathObstruction(s"There is delete behaviour defined on the association(s) '${associations.map(_.getName).mkString(", ")}'.")
  object HasDeleteBehaviour {
    def apply(entity: MetaObject): Option[HasDeleteBehaviour] = {
      // A child-side association counts unless it is DELETECHILDBUTKEEPPARENTS, and a parent-side
      // one unless it is DELETEPARENTBUTKEEPCHILDS; both lists are concatenated into one reason.
      val associations = entity.getMetaAssociationsChild.asScala.filter { a =>
        a.getDeleteBehaviourChild != DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS
      }.toSeq ++ entity.getMetaAssociationsParent.asScala.filter { a =>
        a.getDeleteBehaviourParent != DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS
      }
      Option.when(associations.nonEmpty)(new HasDeleteBehaviour(associations))
    }
  }

  case object InheritsFromFileDocument extends DeleteByXPathObstruction("It is a specialization of System.FileDocument.") {
    def apply(entity: MetaObject): Option[DeleteByXPathObstruction] = {
      // Returns the shared singleton as the obstruction, so its reason text is fixed.
      Option.when(entity.isSubClassOf("System.FileDocument"))(InheritsFromFileDocument)
    }
  }

  /**
   * Each listener is rendered as microflow(moment), and the listeners are joined by commas.
   */
  case class HasDeleteActionListeners private (deleteListeners: Seq[ModelEventHandler]) extends DeleteByXPathObstruction(s"There are delete action listeners defined: '${deleteListeners
    .map { deleteListener =>
      s"${deleteListener.microflow}(${deleteListener.moment.stringValue})"
    }
    .mkString(", ")}'.")
  object HasDeleteActionListeners {
    def apply(entity: MetaObject, modelStore: ComponentModelStore): Option[HasDeleteActionListeners] = {
      val deleteListeners = modelStore.actionListeners.filter { listener =>
        // Matches delete listeners whose container's qualified name equals entity.getName; the
        // cast throws if a container is not a ModelEntity.
        listener.event == ModelEventType.DELETE && listener.getContainer.asInstanceOf[ModelEntity].qualifiedName == entity.getName
      }
      Option.when(deleteListeners.nonEmpty)(new HasDeleteActionListeners(deleteListeners))
    }
  }

}

package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters.ListHasAsScala

class AccessibilityCheckerImpl(connectionBus: ConnectionBus, core: InternalCore) extends AccessibilityChecker {

  /**
    * Verifies whether a set of IDs refers to a set of objects that are accessible for the current role. A set of IDs is
    * also considered accessible if one or more IDs refer to non existing objects and assumeAccessForNonExistingObjects
    * is set.
    * This method is functional, but has side-effects: access via non simple access rules will cause
    * the objects to be retrieved from the database and thus cause them to be cached in the context as side-effect.
    * @param ids the set of IDs to check
    * @param assumeAccessForNonExistingObjects whether IDs of objects that don't exist are considered accessible
    * @param context the context for which to verify access
    * @return whether access to the objects involved is allowed or not
    */
  override def isAccessible(ids: Set[IDravivoIdentifier],
                            assumeAccessForNonExistingObjects: Boolean)
                           (implicit context: IContext): Boolean = {
    def isPersistable(id: IDravivoIdentifier) = {
      getMetaObject(id).isPersistable
    }

    /**
      * @param id the ID of the object
      * @return whether the object with the given ID is part of this context
      */
    def isInState(id: IDravivoIdentifier) = {
      // Existence is judged only by the runtime state, so this never queries the database.
      toContext(context).runtimeState.retrieve(id).nonEmpty
    }

    /**
      * Weak criteria for whether an object is also likely to be in the database, because
      * (a) it is not known by the context OR, (b) it is known and has the NORMAL state.
      *
      * We ignore the possibility of the object being DELETED, for two reasons. (a) because it will be a very rare
      * occurrence, and (b) if it occurs, saving the delta of the mutated object should cause a failure in committing
      * the objects.
      *
      * The most important reason to ignore state is that we're (typically) querying for
      * the rights on the objects, not their contents.
      *
      * @param id the ID of an object
      * @return the likelihood (non-zero chance) of whether the given ID exists in the database
      */
    def maybeCommitted(id: IDravivoIdentifier): Boolean = {
      // An ID the context does not know yields true. An object known in some state other than
      // NORMAL yields false, so it skips the database check and is not denied by it.
      toContext(context).runtimeState.retrieve(id).forall {
        obj => obj.getState == IDravivoObject.ObjectState.NORMAL
      }
    }

    // An entity that has any rule without XPath counts as simple, even if it also has XPath rules.
    // Every other ID must have XPath rules, or the size check below denies the whole set.
    val (simpleIds, nonSimpleIds) = ids.partition(mxId => isAccessibleViaSimpleAccessRules(mxId))
    val xpathIds = nonSimpleIds.filter(mxId => possiblyAccessibleViaXPathAccessRules(mxId))

    // First we determine whether we can actually access all IDs (partition into a part that we can access 'statically'
    // and a part for which we need to query the database).
    if (xpathIds.size != nonSimpleIds.size) return false

    // We split the simpleIds further up into persistent and non-persistent entities. For the non-persistent entities
    // we can simply check whether they are in the context's runtime state. If they're not, they don't exist yet, but
    // they will be allowed to be accessed for the duration of the transaction that creates them (and hence they exist
    // only there). Hence for that case we simply check whether we are supposed to assume the user is going to create
    // those objects, and thus assume they will pass after they've been created. Otherwise access is denied
    // immediately.

    val (peSimpleIds, npeIds) = simpleIds.partition(id => isPersistable(id))

    // Non-persistable IDs are never sent to the database. When access is assumed, they pass
    // without any check.
    if (!assumeAccessForNonExistingObjects) {
      // if we're not assuming access for non-existing objects, then any non-persistent ID that is not in state will
      // cause a failure of the access check.
      if (npeIds.exists(id => !isInState(id))) return false
    }

    // From the persistent objects we can also remove those that are already in the context for doing an additional
    // runtime check. Such an object would pass the runtime check iff it is not in state DELETED.
    val simpleIdsToCheckInDatabase = (peSimpleIds).filterNot(id => isInState(id))

    // Furthermore, we need to filter out those xpath ids for which we know well that at least the underlying database
    // table is different in the context (there may have been changes to the objects' contents though - but it's
    // the best we can do here).
    val xpathIdsToCheckInDatabase = xpathIds.filter(id => maybeCommitted(id))

    // We're going to determine the access of all IDs together in one go. This is also the reason why we have split the
    // set into simpleIds and xpathIds before. However, we're going to assume that access to objects for one entity
    // type doesn't depend on the presence of an object for another entity. In that case we might as well do two queries:
    // one for each entity.

    (simpleIdsToCheckInDatabase ++ xpathIdsToCheckInDatabase).groupBy {
      // Groups by the entity ID taken from the identifier's numeric value, so each entity gets its
      // own request. An empty set gives no groups, and forall on no groups returns true.
      id => DravivoIdentifier.getEntityId(id.toLong)
    }.values.forall(accessibleInDatabase(_, assumeAccessForNonExistingObjects))
  }

  private def accessibleInDatabase(ids: Set[IDravivoIdentifier],
                                   assumeAccessForNonExistingObjects: Boolean)(implicit context: IContext): Boolean = {
    // To determine the access in the database we can simply do a ConnectionBus request and ask it to only retrieve
    // security data.
    val request = connectionBus.createIdentifierGetRequest
    ids.foreach(request.addIdentifier)
    // Only rights are fetched, not attribute values, because that is all the row checks below
    // read.
    request.setRetrieveOnlyRights(true)

    // Access holds only if some returned data table passes the checks below; if the request
    // returns no table, the result is false.
    connectionBus.doRequest(context, request).exists { dataTable: DataTable =>
      // We first determine whether all objects that we are going to check actually exist. If that's not the case AND
      // we're not supposed to assume access for non-existing objects, then access cannot be granted.
      if (assumeAccessForNonExistingObjects || allObjectsExist(dataTable, ids)) {
        // For those rows in the data table for which there is no access, find the ones that cannot be accessed because
        // they represent objects that the user just created...
        val rowsWithoutAccess = dataTable.getRows.asScala.filter {
          // A row lacks access when every entry in its access list is empty. A row with an empty
          // access list also counts as having no access.
          row => row.getMetaObjectAccessList.forall(roles => roles.isEmpty)
        }

        // if there are none, then there is no problem...
        if (rowsWithoutAccess.isEmpty) true
        else {
          // This is read only when some rows grant no access, and only those rows are checked
          // against it.
          val autoCommitAdministration = toContext(context).autoCommitAdministration()

          // Otherwise, there may be a problem, because there are objects that cannot be accessed (based on the security
          // data). But not all is lost. If those objects were created in the current context, then the user may access them
          // (based on the set of rules again). For each row that does not grant access, we must check that it was created
          // by the user
          rowsWithoutAccess.forall { row =>
            // we can cast this object ID to an IDravivoIdentifier, because we know that these IDs are only used in the
            // context of SQL rows.
            autoCommitAdministration.isAutoCommitted(row.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier])
          }
        }
      } else false
    }
  }

  private def allObjectsExist(table: DataTable, ids: Set[IDravivoIdentifier]): Boolean = {
    // Counts rows against IDs, so it needs one row per existing object. Duplicate IDs cannot occur
    // because the input is a Set.
    table.getRowCount == ids.size
  }

  /**
    * Whether the meta-object involved lends itself for a simple access check.
    * @param mxId a Dravivo ID
    * @return whether the meta-object for the ID's type uses simple access rules (without XPath constraints).
    */
  private def isAccessibleViaSimpleAccessRules(mxId: IDravivoIdentifier)(implicit context: IContext): Boolean = {
    !getMetaObject(mxId).getMetaObjectAccessesWithoutXPath(context).isEmpty
  }

  /**
    * Whether the meta-object involved has access rules with XPath constraints for the current role
    * @param mxId a Dravivo ID
    * @return whether the meta-object for the ID's type has (possibly) XPath-based access rules for this role
    */
  private def possiblyAccessibleViaXPathAccessRules(mxId: IDravivoIdentifier)(implicit context: IContext): Boolean = {
    !getMetaObject(mxId).getMetaObjectAccessesWithXPath(context).isEmpty
  }

  private def getMetaObject(mxId: IDravivoIdentifier) = {
    // Access rules and persistability are looked up per object type, so all IDs of one type get
    // the same treatment.
    core.getMetaObject(mxId.getObjectType)
  }

}

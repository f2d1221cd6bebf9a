/*
 * Loads an object by identifier together with the objects reachable from it through a retrieval
 * schema, and returns them all as a Java list. executeAction runs one schema query, and
 * addObjectsToMap walks each returned row and its nested DataTables recursively. Objects already
 * held in the context's internal state are preferred over row data. When a cached object refers to
 * identifiers the query did not return, or the query returned nothing,
 * addObjectsUsingSeparateRetrieves follows the cached object's references instead. Every object
 * found goes into one map keyed by identifier, so each identifier appears at most once in the
 * result.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.connectionbus.data.{DataRow, DataTable}
import com.dravivo.basis.connectionbus.requests.{MetaAssociationSchema, RetrievalSchema}
import com.dravivo.basis.objectmanagement.{DravivoObject, SchemeManager}
import com.dravivo.core.{CoreRuntimeException, ICore}
import com.dravivo.systemwideinterfaces.core._

import org.json.JSONObject
import java.util
import scala.collection.JavaConverters._
import scala.collection.mutable

class RetrieveByIdWithSchemaAction(_context: IContext, startId: IDravivoIdentifier, schema: RetrievalSchema, core: ICore, schemeManager : SchemeManager) extends UserAction[java.util.List[IDravivoObject]](_context) {

  // Checked before setMetaInfo, which puts the identifier into the meta info, so a null id fails
  // with IllegalArgumentException at construction.
  require (startId != null, "Id should not be null.")
  setMetaInfo(new JSONObject().put("type", "RetrieveByIdWithSchemaAction").put("id", startId))

  @Override
  override def executeAction(): util.List[IDravivoObject] = {
    // Shared by every recursive call below, so an object reached through several associations or
    // rows ends up as one entry.
    val objectMap = new mutable.HashMap[IDravivoIdentifier, IDravivoObject]()
    // For an identifier of type Person with long value 42 the expression is //Person[id=42].
    val table = core.retrieveXPathSchemaRaw(getContext, "//" + startId.getObjectType + "[id=" + startId.toLong + "]", false, schema).asInstanceOf[DataTable]
    // No row for the start id: the result then comes only from the context's internal state, and
    // is empty if that holds nothing either.
    if (table.getRowCount == 0) {
      addObjectsUsingCache(objectMap)
      objectMap.values.toList.asJava
    } else {
      val rows = table.getRows.asScala
      rows.foreach(row => addObjectsToMap(row, schema, objectMap))
      objectMap.values.toList.asJava
    }
  }

  private def addObjectsUsingCache(objectMap: mutable.HashMap[IDravivoIdentifier, IDravivoObject]): Unit = {
   toContext(getContext).internalState.retrieve(startId) match {
     case Some(obj: IDravivoObject) =>
       objectMap += ((obj.getId, obj))
       addObjectsUsingSeparateRetrieves(obj, schema, objectMap)
     case _ =>
   }
  }

  private def addObjectsToMap(row: DataRow, schema: RetrievalSchema, objectMap: mutable.HashMap[IDravivoIdentifier, IDravivoObject]): Unit = {
    // Rows are assumed to be keyed by identifiers, since the cast is unchecked.
    val id = row.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier]
    val cacheObject = toContext(getContext).internalState.retrieve(id)
    cacheObject match {
      // A cached object is used as it stands and the row's values are not merged into it.
      case Some(cached) => objectMap += ((cached.getId, cached))
      case None => addToObjectMapAndMergeValuesWithExistingObject(row, id, objectMap)
    }

    val metaAssociations = schema.getMetaAssociationSchemas
    metaAssociations.asScala.foreach(association => {
      val associationName = association.getMetaAssociationName
      val index = row.getColumnIndex(associationName)
      // Associations whose column cannot be read add nothing, not even by separate retrieval.
      if (row.hasReadAccess(index)) {
        val value = row.getValue(getContext, index)
        //if the value read is a DataTable, the associated objects have been retrieved recursively
        if (value.isInstanceOf[DataTable]) {
          val nestedRows = value.asInstanceOf[DataTable].getRows.asScala
          cacheObject match {
            case Some(cached) =>
              // Example: the database returns {A, B} and the cache holds {A, C}. The difference
              // {C} is not empty, so references are fetched separately. If the cache held only
              // {A}, the nested rows would be used.
              val databaseAssociationIdsSet: Set[IDravivoIdentifier] = nestedRows.map(_.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier]).toSet
              val cacheAssociationIdsSet: Set[IDravivoIdentifier] = cached.getValue(getContext, association.getMetaAssociationName) match {
                case list: List[IDravivoIdentifier] => list.toSet
                case id: IDravivoIdentifier => Set(id)
                case javaList: util.List[_] => javaList.asScala.map(_.asInstanceOf[IDravivoIdentifier]).toSet
                // A null cached value gives an empty set, so the nested rows are always used in
                // that case.
                case null => Set.empty[IDravivoIdentifier]
              }
              //if the cached object has no references that the database does not know about use the recursively retrieved information, if not retrieve the references of the cached object separately
              if(cacheAssociationIdsSet.diff(databaseAssociationIdsSet).isEmpty) {
                val nestedRows = value.asInstanceOf[DataTable].getRows.asScala
                nestedRows.foreach(nestedRow => addObjectsToMap(nestedRow, association.getRetrievalSchema, objectMap))
              } else {
                // The full schema is passed here, not only this association's, so every reference
                // of the cached object is resolved.
                addObjectsUsingSeparateRetrieves(cached, schema, objectMap)
              }
            case None =>
              val nestedRows = value.asInstanceOf[DataTable].getRows.asScala
              nestedRows.foreach(nestedRow => addObjectsToMap(nestedRow, association.getRetrievalSchema, objectMap))
          }
        }
        else  if(cacheObject.isDefined) {
          addObjectsUsingSeparateRetrieves(cacheObject.get, schema, objectMap)
        }
      }
    })
  }

  /**
   * The same identifier can appear in several rows. Later rows are merged into the instance
   * created from the first one, rather than replacing it.
   */
  private def addToObjectMapAndMergeValuesWithExistingObject(row: DataRow, rowObjectId: IDravivoIdentifier, objectMap: mutable.HashMap[IDravivoIdentifier, IDravivoObject]): Unit = {
    objectMap.get(rowObjectId) match {
      case Some(currentObject) =>
        schemeManager.addToInstance(getContext, currentObject.asInstanceOf[DravivoObject], row)
        objectMap += ((rowObjectId, currentObject))
      case None =>
        objectMap += ((rowObjectId, schemeManager.getInstance(getContext, row)))
    }
  }

  /**
   * Objects that had to be loaded while walking nested schemas are reused. Only the leftover leaf
   * identifiers are fetched, in one retrieveIdList call, and only when there are any.
   */
  private def addObjectsUsingSeparateRetrieves (obj: IDravivoObject, schema: RetrievalSchema, objectMap:  mutable.HashMap[IDravivoIdentifier, IDravivoObject])  : Unit = {
    val (referenceIds, alreadyRetrievedObjects) = collectReferenceIdsAndRetrievedObjects(obj, schema)
    val partitioning = referenceIds.partition( id => alreadyRetrievedObjects.contains(id))

    val retrievedReferredObjects = partitioning._1.toList.map( id => alreadyRetrievedObjects(id))
    retrievedReferredObjects.foreach( objectToAdd => objectMap += ((objectToAdd.getId, objectToAdd)))

    if (partitioning._2.nonEmpty) {
      val remainingObjects = core.retrieveIdList(getContext, partitioning._2.toList.asJava).asScala.toList
      remainingObjects.foreach( objectToAdd => objectMap += ((objectToAdd.getId, objectToAdd)))
    }
  }

  /**
   * Merges the results of each association in the schema into one identifier set and one map of
   * loaded objects.
   */
  private def collectReferenceIdsAndRetrievedObjects (obj: IDravivoObject, schema: RetrievalSchema): ( Set[IDravivoIdentifier], Map[IDravivoIdentifier, IDravivoObject]) = {
    val idSet: mutable.HashSet[IDravivoIdentifier] = new mutable.HashSet()
    val objectMap: mutable.HashMap[IDravivoIdentifier, IDravivoObject] = new mutable.HashMap()

    val associationSchemas: mutable.Buffer[MetaAssociationSchema] = schema.getMetaAssociationSchemas.asScala

    associationSchemas.foreach( (metaAssociationSchema: MetaAssociationSchema) => {
      val res = collectReferenceIdsAndRetrievedObjectsWithMetaAssociationSchema(obj, metaAssociationSchema)
      idSet ++= res._1
      objectMap ++= res._2
    })

    (idSet.toSet, objectMap.toMap)
  }

  /**
   * Returns empty results when the member cannot be read, its value is null, or an identifier
   * fails the type check.
   */
  private def collectReferenceIdsAndRetrievedObjectsWithMetaAssociationSchema (obj: IDravivoObject, metaAssociationSchema: MetaAssociationSchema): ( mutable.HashSet[IDravivoIdentifier], mutable.HashMap[IDravivoIdentifier, IDravivoObject]) = {
    val idSet: mutable.HashSet[IDravivoIdentifier] = new mutable.HashSet()
    val objectMap: mutable.HashMap[IDravivoIdentifier, IDravivoObject] = new mutable.HashMap()

    val associationName = metaAssociationSchema.getMetaAssociationName
    val association = obj.getMember(getContext, associationName);

    if (!association.hasReadAccess(getContext)) {
      return ( idSet, objectMap )
    }

    val associatedSchema = metaAssociationSchema.getRetrievalSchema
    val referenceValue: Any = association.getValue(getContext)
    // Only single identifiers are type-checked; any other value passes.
    if (referenceValue == null || !hasValidReferenceValueType(associatedSchema.getMetaObjectName, referenceValue)) {
      return ( idSet, objectMap )
    }

    // Retrieve the referenced object if schema of associated object is not empty (because we can only read the ID)
    if (associatedSchema.getMetaAssociationSchemas.size > 0) {

      if (!referenceValue.isInstanceOf[IDravivoIdentifier]) {
        throw new CoreRuntimeException("Did not expect reference value to be anything but an identifier but its value was '" + referenceValue + "'");
      }

      val identifier = referenceValue.asInstanceOf[IDravivoIdentifier]
      val referenceObject = objectMap.get(identifier).getOrElse({
        val retrievedObject = core.retrieveId(getContext, identifier)
        if (retrievedObject != null)
          objectMap += ((retrievedObject.getId, retrievedObject))
        retrievedObject
      })

      // A reference that retrieveId cannot resolve contributes nothing further.
      if (referenceObject == null) {
        return ( idSet, objectMap )
      }

      val nestedResult = collectReferenceIdsAndRetrievedObjects(referenceObject, associatedSchema)
      idSet ++= nestedResult._1
      objectMap ++= nestedResult._2
    } else {
      // With no nested associations only the identifiers are needed, whether a single one or a
      // list.
      referenceValue match {
        case id: IDravivoIdentifier => addToIdSet(id, idSet)
        case idList: List[_] => addToIdSet(idList, idSet)
      }
    }

    ( idSet, objectMap )
  }

  private def addToIdSet(id: IDravivoIdentifier, idSet: mutable.HashSet[IDravivoIdentifier]): Unit = {
    idSet += id
  }

  private def addToIdSet(idList: List[_], idSet: mutable.HashSet[IDravivoIdentifier]): Unit = {
    idSet ++= idList.asInstanceOf[List[IDravivoIdentifier]]
  }

  /**
   * Passes the schema's meta object name and the identifier's object type to core.isSubClassOf;
   * non-identifier values are always accepted.
   */
  private def hasValidReferenceValueType(expectedEntity: String, referenceValue: Any): Boolean = {
    referenceValue match {
      case identifier : IDravivoIdentifier => {
        val entity = identifier.getObjectType
        core.isSubClassOf(expectedEntity, entity)
      }
      case _ => true
    }
  }

}

/*
 * Declares the database connection layer the core talks to: setup and schema synchronization,
 * identifier allocation, building and running retrieval and store requests, streaming binary
 * fields, transactions with savepoints, and mapping meta model items to database table and column
 * names. Requests come from the create methods and go back into the matching doRequest overload.
 * The DatabaseSynchronizationInformation that initialize or
 * collectDatabaseSynchronizationInformation returns is the type the two-argument
 * executeDDLCommands takes. startTransaction and addSavepoint issue UUID handles, which the other
 * transaction methods then take.
 */
package com.dravivo.basis.connectionbus

import java.io.InputStream
import java.util.UUID

import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.handler.{DataSourceQueryHandler, RemoteKeyMapping}
import com.dravivo.basis.connectionbus.modelsynchronization.{ CurrentSQLCommand, DatabaseSynchronizationInformation, SQLCommand }
import com.dravivo.basis.connectionbus.requests._
import com.dravivo.basis.connectionbus.requests.types._
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.DravivoException
import com.dravivo.systemwideinterfaces.core.{ IContext, IDravivoIdentifier, IDravivoObject }
import com.dravivo.systemwideinterfaces.core.meta._

trait ConnectionBus {
  /**
   * licenseCheck is a by-name parameter, so it runs only when, and as often as, the implementation
   * evaluates it, not once at the call site.
   */
  def initialize(core: ICore, config: ConnectionBusConfig, licenseCheck: => Unit, tokenResolverCreator: TokenResolverCreator, databaseProfiler: DatabaseProfiler): DatabaseSynchronizationInformation

  def shutdown(): Unit

  def skipSynchronization(): Unit
  def getInitialDatabaseCommands: java.util.List[SQLCommand]
  def createDatabase(): Unit
  def collectDatabaseSynchronizationInformation(): DatabaseSynchronizationInformation

  @throws[ConnectionBusException]
  def executeDDLCommands(core: ICore, dbSynchronizationInformation: DatabaseSynchronizationInformation): Unit

  @throws[DravivoException]
  def executeDDLCommands(core: ICore): Unit
  def postInitialize(dravivoVersion: String, modelVersion: String, appName: String): Unit
  def getCurrentDDLCommand: CurrentSQLCommand

  /**
   * The Short values are the entity ids that newIdentifier and maxIdentifier take.
   */
  def getEntityIdsByUUID(): java.util.Map[UUID, Short]

  def newIdentifier(entityId: Short): Long
  def maxIdentifier(entityId: Short): Long

  def startHsqldbGUI(): Unit

  def createRetrievalSchema(): RetrievalSchema
  def createMetaAssociationSchema(metaassociationName: String, retrievalSchema: RetrievalSchema): MetaAssociationSchema
  def createIdentifierGetRequest(): IdentifierGetRequest
  def createLimitedXPathTextGetRequest: XPathTextGetRequest
  def createXPathTextGetRequest(): XPathTextGetRequest
  def createOQLTextGetRequest: OQLTextGetRequest
  def createAutoNumberNextValueGetRequest(entityName: String, attributeName: String): GetRequest
  def createStoreRequest(storeType: StoreType): StoreRequest

  /**
   * The result is an Option, so a retrieval can yield no table at all, unlike the store overload
   * below, which returns nothing.
   */
  @throws[ConnectionBusException]
  def doRequest(context: IContext, request: GetRequest): Option[DataTable]

  @throws[ConnectionBusException]
  def doRequest(context: IContext, request: StoreRequest): Unit

  def retrieveBinaryField(context: IContext, parentObject: IDravivoObject, primitiveName: String): InputStream
  /**
   * length is an Option, so a caller can commit a stream whose size it does not know.
   */
  def commitBinaryField(context: IContext, parentObject: IDravivoObject, primitiveName: String, inputStream: InputStream, length: Option[Long]): Unit
  def doDeleteByConstraintRequest(context: IContext, request: XPathTextGetRequest, callback: (Seq[IDravivoIdentifier] => Unit)): Unit

  def startTransaction(): UUID
  /**
   * A savepoint id is paired with the transaction id it was created under, which is why the
   * savepoint methods take both.
   */
  def addSavepoint(transactionId: UUID): UUID
  def removeSavepoint(transactionId: UUID, savepointId: UUID): Unit
  def rollbackSavepoint(transactionId: UUID, savepointId: UUID): Unit
  def commitTransaction(transactionId: UUID): Unit
  def rollbackTransaction(transactionId: UUID): Unit
  def isTransactionAlive(transactionId: UUID): Boolean

  def getDatabaseTableName(metaobject: IMetaObject): String
  def getDatabaseTableName(metaassociation: IMetaAssociation): String
  def getDatabaseColumnName(metaprimitive: IMetaPrimitive): String

  def getDatabaseParentColumnName(metaassociation: IMetaAssociation): String
  def getDatabaseChildColumnName(metaassociation: IMetaAssociation): String

  def getRemoteKeyMapping: RemoteKeyMapping
  /** Reads the remote entities whose source type is the handler's name. */
  def addDataSourceQueryHandler(handler: DataSourceQueryHandler): Unit
}

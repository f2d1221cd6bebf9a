/*
 * initialize opens the database if it exists and otherwise plans its creation. createDatabase and
 * executeDDLCommands then build or alter the schema, and loadEntityIds fills the maps that turn
 * object ids into entities. Reads go through doRequest: a remote data source handler is asked
 * first, then ids are selected under security conditions and rowsOf loads the rows per entity.
 * Writes go through save and delete, with write checking the optimistic lock version. The keeper
 * connection serves identifiers, autonumbers, properties and DDL; transactions and streaming
 * contexts each own a connection, and other work takes a fresh autocommitting one.
 */
package com.dravivo.basis.connectionbus

import java.io.{ByteArrayInputStream, File, InputStream}
import java.sql.{Connection, DriverManager, ResultSet, Savepoint, Timestamp}
import java.util.{Date, Locale, UUID}
import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.conf.SystemModuleConstants
import com.dravivo.basis.connectionbus.DatabaseNames._
import com.dravivo.basis.connectionbus.TokenResolver.{DateValue, LiteralValue, ObjectValue}
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.handler.{DataSourceQueryHandler, RemoteKeyMapping}
import com.dravivo.basis.connectionbus.modelsynchronization._
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation.Reason
import com.dravivo.basis.connectionbus.requests._
import com.dravivo.basis.connectionbus.requests.types._
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.configuration.{Configuration, ConfigurationRegistry}
import com.dravivo.configuration.Configuration.{OptionOf, StringType}
import com.dravivo.connectionbus.ConnectionBusExt
import com.dravivo.core.internal.ICore
import com.dravivo.datastorage.{ExecutionContext, Row, TransactionContext, oqltree => select}
import com.dravivo.datastorage.exception.ConcurrentModificationException
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.languages.expressions.{BinaryExpr, Expr, FunctionCallExpr}
import com.dravivo.languages.mxpath.ast.{AggregateFunction, MxPathQuery, PathExpr}
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectExt
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.{PrimitiveType, ValueType}
import com.dravivo.systemwideinterfaces.core.meta._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

/**
 * The connection bus over an embedded HSQLDB database: schema synchronisation from the domain model, identifiers,
 * retrieval by id and by XPath, storing, binary fields and transactions. Settings: DatabaseType (HSQLDB),
 * DatabaseName, DatabaseJdbcUrl (default a file database under BasePath/data/database/hsqldb), DatabaseUserName,
 * DatabasePassword. Each entity has a table with the attributes it declares; an object has a row in the table of
 * its entity and of each generalization. Each association has a table of (parentid, childid) pairs.
 */
@Component(service = Array(classOf[ConnectionBus], classOf[ConnectionBusExt], classOf[SystemPropertyManager]))
class ConnectionBusImpl @Activate() (@Reference logManager: ILogManager,
                                     @Reference configuration: com.dravivo.core.conf.Configuration,
                                     @Reference configurationRegistry: ConfigurationRegistry,
                                     @Reference statistics: ConnectionBusStatistics)
  extends ConnectionBus with ConnectionBusExt with SystemPropertyManager {

  private val logger: ILogNode = logManager.getLogNode("ConnectionBus")

  /**
   * Values are read where they are used, for example the user name and password on each new
   * connection, rather than copied once at start.
   */
  private object settings extends Configuration {
    val databaseType = register("DatabaseType", StringType, "HSQLDB")
    val databaseName = register("DatabaseName", StringType, "default")
    /**
     * No default URL: when this is None, initialize derives one from BasePath and DatabaseName.
     */
    val jdbcUrl = register("DatabaseJdbcUrl", OptionOf(StringType), None)
    val userName = register("DatabaseUserName", StringType, "SA")
    val password = register("DatabasePassword", StringType, "")
  }
  // Runs during construction, so the registry knows these settings before initialize reads them.
  configurationRegistry.addConfiguration(settings)

  private val EntityTable = quote("dv$entity")
  private val AutoNumberTable = quote("dv$autonumber")
  private val PropertyTable = quote("dv$systemproperty")
  /**
   * Pairs of bare table name, as INFORMATION_SCHEMA reports it, and the DDL that creates the
   * table. dv$entity maps each entity's model GUID to a SMALLINT id and the last object number
   * handed out. dv$autonumber holds the current value per "Entity.attribute", and
   * dv$systemproperty backs get and set.
   */
  private val SystemTables = Seq(
    "dv$entity" -> s"""CREATE TABLE $EntityTable ("guid" VARCHAR(36) PRIMARY KEY, "entityid" SMALLINT NOT NULL, "name" VARCHAR(255), "lastid" BIGINT NOT NULL)""",
    "dv$autonumber" -> s"""CREATE TABLE $AutoNumberTable ("name" VARCHAR(512) PRIMARY KEY, "value" BIGINT NOT NULL)""",
    "dv$systemproperty" -> s"""CREATE TABLE $PropertyTable ("name" VARCHAR(255) PRIMARY KEY, "value" LONGVARCHAR)""")

  /**
   * Set by initialize; methods that use core, such as expectedTables, need initialize first.
   */
  private var core: ICore = _
  /**
   * Runs at the start of each get, store, delete-by-constraint and execute call; a no-op until
   * initialize stores the check.
   */
  private var licenseCheck: () => Unit = () => ()
  private var tokenResolverCreator: TokenResolverCreator = _
  private var databaseProfiler: DatabaseProfiler = _
  /**
   * Set by initialize from the config flag; while it is false, heldVersion gives None and writes
   * ignore the version column.
   */
  private var optimisticLocking = false
  /**
   * The JDBC URL without options; connection() opens each new connection on it.
   */
  private var url: String = _
  /** Keeps the database open; identifiers, autonumbers, system properties and DDL run on it. */
  @volatile private var keeper: Connection = _
  /**
   * One watch per thread, set only by the outermost keepingInterrupt, so nested calls share it.
   */
  private val interruptWatch = new ThreadLocal[InterruptWatch]
  /**
   * Loaded from dv$entity and replaced as a whole, so readers see the old map or the new one,
   * never a half-filled one.
   */
  @volatile private var entityIds: Map[UUID, Short] = Map.empty
  /**
   * Entity id to entity name; entityOf and identifier use it to turn an object id back into its
   * entity.
   */
  @volatile private var entityNames: Map[Short, String] = Map.empty
  /**
   * The running DDL command and its index, or (-1, "") between runs; getCurrentDDLCommand returns
   * it.
   */
  @volatile private var currentCommand = CurrentSQLCommand(-1, "")

  /**
   * An open transaction: its own connection with autocommit off, and the savepoints made on it,
   * keyed by the ids handed to callers.
   */
  private class Transaction(val connection: Connection) { val savepoints = new ConcurrentHashMap[UUID, Savepoint]() }
  /**
   * Keyed by the UUID that startTransaction returns; withConnection looks up a context's
   * transaction id here.
   */
  private val transactions = new ConcurrentHashMap[UUID, Transaction]()
  /**
   * Connections of streaming TransactionContexts, keyed by identity; every access synchronizes on
   * the map, since IdentityHashMap is not thread-safe.
   */
  private val streaming = new java.util.IdentityHashMap[TransactionContext, Connection]()

  /**
   * An SQL command with positional parameters; by default it uses SharedConnection and is not
   * optional, so its failure aborts executeDDLCommands.
   */
  private case class Command(getValue: String, getParameters: Iterable[Any] = Nil, executionType: ExecutionType = SharedConnection,
                             isOptional: Boolean = false) extends SQLCommand

  /**
   * The synchronisation plan; the caller may add or clear commands before executeDDLCommands runs
   * them.
   */
  private class SyncInformation(val shouldCreateDatabase: Boolean, val reason: Reason, commands: Seq[SQLCommand])
    extends DatabaseSynchronizationInformation {
    private val buffer = mutable.ArrayBuffer(commands: _*)
    override def databaseName: Option[String] = Option(settings.databaseName.value)
    override def ddlCommands: Seq[SQLCommand] = buffer.toSeq
    override def addDDLCommand(command: SQLCommand): Unit = buffer += command
    override def clearDDLCommands(): Unit = buffer.clear()
    /**
     * Each command with its ? markers replaced by literals through deparameterize.
     */
    override def deparameterizedQueries: Seq[String] = buffer.map(deparameterize).toSeq
  }

  /**
   * Holds the caller's IContext and, once set, a streaming TransactionContext;
   * transactionContext(...) returns a copy and leaves this one unchanged.
   */
  private case class ExecutionContextImpl(underlyingContext: IContext, transactionContext: Option[TransactionContext]) extends ExecutionContext {
    override def transactionContext(context: TransactionContext): ExecutionContext = copy(transactionContext = Some(context))
  }

  /**
   * The result type is Nothing, so fail can stand where any value is expected, as in getOrElse.
   */
  private def fail(message: String, cause: Throwable = null) = throw new ConnectionBusException(message, cause)

  // ---- start, database and schema synchronisation

  override def initialize(core: ICore, config: ConnectionBusConfig, licenseCheck: => Unit, tokenResolverCreator: TokenResolverCreator,
                          databaseProfiler: DatabaseProfiler): DatabaseSynchronizationInformation = {
    this.core = core
    // The by-name argument is wrapped in a function, so the check runs again on every call rather
    // than once here.
    this.licenseCheck = () => licenseCheck
    this.tokenResolverCreator = tokenResolverCreator
    this.databaseProfiler = databaseProfiler
    // 015 passes the model's EnableDataStorageOptimisticLocking as this flag.
    optimisticLocking = config.excludeCalculatedAttributeIsNull
    // Only HSQLDB is accepted, compared without case; any other type fails before a connection is
    // tried.
    if (!settings.databaseType.value.equalsIgnoreCase("HSQLDB"))
      fail(s"Database type '${settings.databaseType.value}' is not supported; use HSQLDB")
    // Example: BasePath /app and DatabaseName default give
    // jdbc:hsqldb:file:/app/data/database/hsqldb/default/default.
    url = settings.jdbcUrl.value.getOrElse {
      val name = settings.databaseName.value
      "jdbc:hsqldb:file:" + new File(configuration.getBasePath, s"data/database/hsqldb/$name/$name").getAbsolutePath
    }
    // A repeated initialize closes the earlier keeper first.
    closeKeeper()
    // ifexists=true stops HSQLDB from creating a missing database, so an absent one raises
    // DATABASE_NOT_EXISTS and keeper stays null. The code is compared by absolute value, so either
    // sign matches, and any other SQL error fails the start.
    keeper = try DriverManager.getConnection(url + ";ifexists=true", settings.userName.value, settings.password.value) catch {
      case e: java.sql.SQLException if math.abs(e.getErrorCode) == org.hsqldb.error.ErrorCode.DATABASE_NOT_EXISTS => null
      case e: java.sql.SQLException => fail(s"Cannot open database $url: ${e.getMessage}", e)
    }
    logger.info(if (keeper == null) s"Database $url does not exist yet." else s"Connected to database $url.")
    // Entity ids load only from an existing database; a new one gets them after
    // executeDDLCommands.
    if (keeper != null) loadEntityIds()
    // A database still to be created reports the DDL that will make its schema.
    val commands = if (keeper == null) getInitialDatabaseCommands.asScala.toSeq ++ collectDatabaseSynchronizationInformation().ddlCommands else Nil
    // With keeper null, tableColumns gave an empty map, so the list creates every system table and
    // model table and inserts entity ids 1, 2, … in name order. For an existing database the list
    // is empty and the reason is NoReason.
    new SyncInformation(keeper == null, if (commands.isEmpty) DatabaseSynchronizationInformation.NoReason else DatabaseSynchronizationInformation.DomainModelUpdate, commands)
  }

  /**
   * Opens without ifexists, so HSQLDB creates the file database, then switches it to MVCC
   * transaction control; this connection becomes the keeper.
   */
  override def createDatabase(): Unit = {
    closeKeeper()
    keeper = DriverManager.getConnection(url, settings.userName.value, settings.password.value)
    Using.resource(keeper.createStatement())(_.execute("SET DATABASE TRANSACTION CONTROL MVCC"))
    logger.info(s"Created database $url.")
  }

  /**
   * Close errors are swallowed; keeper still holds the old reference until it is reassigned.
   */
  private def closeKeeper(): Unit = Option(keeper).foreach(k => Try(k.close()))

  /**
   * Does nothing without a keeper. Open transactions are closed without a commit here and
   * forgotten, SHUTDOWN runs with its errors ignored, and keeper is cleared so connection() fails
   * afterwards.
   */
  override def shutdown(): Unit = Option(keeper).foreach { k =>
    transactions.values.asScala.foreach(t => Try(t.connection.close()))
    transactions.clear()
    Try(Using.resource(k.createStatement())(_.execute("SHUTDOWN")))
    closeKeeper()
    keeper = null
  }

  /**
   * Both reload entity ids from dv$entity, so a start that skips synchronisation still knows the
   * existing entities.
   */
  override def skipSynchronization(): Unit = loadEntityIds()

  override def postInitialize(dravivoVersion: String, modelVersion: String, appName: String): Unit = loadEntityIds()

  /**
   * A fresh JDBC connection on each call; it fails while no keeper is open, that is before the
   * database exists or after shutdown.
   */
  private def connection(): Connection = {
    if (keeper == null) fail("The database is not available")
    DriverManager.getConnection(url, settings.userName.value, settings.password.value)
  }

  /**
   * Table name to its column names in ordinal order for the PUBLIC schema, or empty while no
   * database is open; groupMap keeps row order within each table.
   */
  private def tableColumns(): Map[String, Seq[String]] =
    if (keeper == null) Map.empty
    else query(keeper, null, Frag("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY ORDINAL_POSITION"))(
      rows(_)(rs => rs.getString(1) -> rs.getString(2))).groupMap(_._1)(_._2)

  /**
   * Only the system tables missing from the database; a database that has them all gives an empty
   * list.
   */
  override def getInitialDatabaseCommands: java.util.List[SQLCommand] = {
    val existing = tableColumns()
    SystemTables.collect { case (name, ddl) if !existing.contains(name) => Command(ddl): SQLCommand }.asJava
  }

  /**
   * Column type per attribute type. Example: a String of length 200 gives VARCHAR(200) and one of
   * length 0 gives LONGVARCHAR; Decimal is fixed at 28 digits, 8 of them after the point.
   */
  private def sqlType(primitive: IMetaPrimitive): String = primitive.getType match {
    case PrimitiveType.AutoNumber | PrimitiveType.Long => "BIGINT"
    case PrimitiveType.Integer => "INTEGER"
    case PrimitiveType.Boolean => "BOOLEAN"
    case PrimitiveType.DateTime => "TIMESTAMP"
    case PrimitiveType.Decimal => "DECIMAL(28, 8)"
    case PrimitiveType.Enum => "VARCHAR(200)"
    case PrimitiveType.HashString => "VARCHAR(255)"
    case PrimitiveType.Binary => "BLOB"
    case PrimitiveType.String => if (primitive.getLength > 0) s"VARCHAR(${primitive.getLength})" else "LONGVARCHAR"
  }

  /** The tables of the domain model with their columns and types. */
  private def expectedTables: Map[String, Seq[(String, String)]] =
    // Each persistable entity gets an id primary key plus its stored columns; each persistable
    // association gets a parent column and a child column.
    core.getMetaObjects.filter(persistable).map(e => table(e) -> ((Id -> "BIGINT NOT NULL PRIMARY KEY") +: storedColumns(e).map(p => column(p) -> sqlType(p)))).toMap ++
      core.getMetaAssociations.filter(a => persistable(a)).map(a => table(a) -> Seq(Parent -> "BIGINT NOT NULL", Child -> "BIGINT NOT NULL")).toMap

  /**
   * Matches expectedTables against the live columns by name and plans, in table name order: CREATE
   * TABLE for missing tables, ADD COLUMN and DROP COLUMN for differences, DROP TABLE for leftover
   * tables, then dv$entity rows for entities it lacks.
   */
  override def collectDatabaseSynchronizationInformation(): DatabaseSynchronizationInformation = {
    val existing = tableColumns()
    val associationTables = core.getMetaAssociations.filter(a => persistable(a)).map(table).toSet
    val commands = mutable.ArrayBuffer.empty[SQLCommand]
    for ((name, columns) <- expectedTables.toSeq.sortBy(_._1)) existing.get(name) match {
      case None =>
        // Association tables get a composite primary key on (parent, child), so a pair is stored
        // once, and an index on the child column.
        val key = if (associationTables(name)) s", PRIMARY KEY (${quote(Parent)}, ${quote(Child)})" else ""
        commands += Command(s"CREATE TABLE ${quote(name)} (${columns.map { case (c, t) => s"${quote(c)} $t" }.mkString(", ")}$key)")
        if (associationTables(name)) commands += Command(s"CREATE INDEX ${quote("idx_" + name + "_child")} ON ${quote(name)} (${quote(Child)})")
      case Some(present) =>
        columns.filterNot(c => present.contains(c._1)).foreach { case (c, t) => commands += Command(s"ALTER TABLE ${quote(name)} ADD COLUMN ${quote(c)} $t") }
        // Names must match exactly, so a column renamed in the model is dropped and added again
        // rather than renamed.
        present.filterNot(c => columns.exists(_._1 == c)).foreach(c => commands += Command(s"ALTER TABLE ${quote(name)} DROP COLUMN ${quote(c)}"))
    }
    // Leftover tables are dropped unless their name starts with dv$.
    existing.keys.filterNot(n => n.startsWith("dv$") || expectedTables.contains(n)).toSeq.sorted
      .foreach(n => commands += Command(s"DROP TABLE ${quote(n)}"))
    // Known ids come from the database only when dv$entity already exists; otherwise every entity
    // counts as new.
    val known = if (existing.contains("dv$entity")) readEntityIds() else Map.empty[UUID, Short]
    // New ids continue after the highest known one. Example: known ids 1 and 3 give 4, 5, … to the
    // new entities in name order, and gaps are not reused.
    val free = Iterator.from(known.values.map(_.toInt).maxOption.getOrElse(0) + 1)
    core.getMetaObjects.toSeq.sortBy(_.getName).filterNot(e => known.contains(e.getModelGUID)).foreach { e =>
      // lastid starts at 0, so the entity's first newIdentifier uses number 1.
      commands += Command(s"""INSERT INTO $EntityTable ("guid", "entityid", "name", "lastid") VALUES (?, ?, ?, 0)""",
        Seq(e.getModelGUID.toString, Short.box(free.next().toShort), e.getName))
    }
    new SyncInformation(false, if (commands.isEmpty) DatabaseSynchronizationInformation.NoReason else DatabaseSynchronizationInformation.DomainModelUpdate, commands.toSeq)
  }

  /**
   * Synchronized on this, like the other writers that use the keeper: newIdentifier, autonumbers
   * and set.
   */
  override def executeDDLCommands(core: ICore, information: DatabaseSynchronizationInformation): Unit = synchronized {
    // Runs on the keeper, which keeps the JDBC default autocommit, one statement at a time;
    // commands before a failure stay applied.
    try information.ddlCommands.zipWithIndex.foreach { case (command, index) =>
      currentCommand = CurrentSQLCommand(index, command.getValue)
      logger.info("Executing DDL: " + deparameterize(command))
      // update turns SQL errors into ConnectionBusException through profiled; an optional
      // command's failure is logged and the loop goes on.
      try update(keeper, null, Frag(command.getValue, command.getParameters.toSeq))
      catch { case e: Exception if command.isOptional => logger.warn(s"Optional DDL failed: ${e.getMessage}") }
    } catch {
      // A ConnectionBusException passes through unchanged; anything else is wrapped with its
      // message.
      case e: ConnectionBusException => throw e
      case e: Exception => fail("Executing DDL commands failed: " + e.getMessage, e)
    } finally currentCommand = CurrentSQLCommand(-1, "")
    // Reloads entity ids to pick up the rows the commands inserted into dv$entity; it is reached
    // only when no command failed.
    loadEntityIds()
  }

  /**
   * Plans and runs in one step, with no chance to edit the plan.
   */
  override def executeDDLCommands(core: ICore): Unit = executeDDLCommands(core, collectDatabaseSynchronizationInformation())

  override def getCurrentDDLCommand: CurrentSQLCommand = currentCommand

  /**
   * Inlines the parameters in order, each into the leftmost remaining ?. Example: "VALUES (?, ?)"
   * with 7 and Order's gives VALUES (7, 'Order''s'), and null gives NULL.
   */
  private def deparameterize(command: SQLCommand): String = command.getParameters.foldLeft(command.getValue) { (sql, value) =>
    val literal = value match {
      case null => "NULL"
      case n: Number => n.toString
      case other => "'" + other.toString.replace("'", "''") + "'"
    }
    // quoteReplacement keeps a $ or \ in a literal from being read as a group reference by
    // replaceFirst.
    sql.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal))
  }

  /**
   * Fails on a headless JVM; otherwise it starts HSQLDB's Swing manager on its own thread with the
   * same URL and credentials, and --noexit keeps closing it from ending the process.
   */
  override def startHsqldbGUI(): Unit = {
    if (java.awt.GraphicsEnvironment.isHeadless) fail("The HSQLDB GUI needs a display; this runtime runs headless")
    val arguments = Array("--url", url, "--user", settings.userName.value, "--password", settings.password.value, "--noexit")
    new Thread(() => org.hsqldb.util.DatabaseManagerSwing.main(arguments), "HsqldbGUI").start()
  }

  // ---- identifiers, autonumbers, system properties

  private def readEntityIds(): Map[UUID, Short] =
    // Model GUID to entity id for every row of dv$entity, read on the keeper.
    query(keeper, null, Frag(s"""SELECT "guid", "entityid", "name" FROM $EntityTable"""))(rows(_) { rs =>
      UUID.fromString(rs.getString(1)) -> rs.getShort(2)
    }).toMap

  /**
   * Try swallows failures and leaves the previous maps; entityNames is replaced before entityIds.
   */
  private def loadEntityIds(): Unit = if (keeper != null) Try {
    entityNames = query(keeper, null, Frag(s"""SELECT "entityid", "name" FROM $EntityTable"""))(rows(_)(rs => rs.getShort(1) -> rs.getString(2))).toMap
    entityIds = readEntityIds()
  }

  /**
   * A Java view of the current immutable map; a later reload replaces the field, not this view.
   */
  override def getEntityIdsByUUID(): java.util.Map[UUID, Short] = entityIds.asJava

  private def entityId(id: Long): Short = DravivoIdentifier.getEntityId(id)
  private def entityOf(id: Long): IMetaObject =
    // Fails for an id whose entity id is not in dv$entity; getOrElse takes its default by name, so
    // fail runs only on a miss.
    core.getMetaObject(entityNames.getOrElse(entityId(id), fail(s"No entity with id ${entityId(id)} (object $id)")))
  /**
   * Unlike entityOf, an unknown entity id gives an identifier with a null entity name instead of
   * failing.
   */
  private def identifier(id: Long): IDravivoIdentifier = DravivoIdentifier(id, entityNames.getOrElse(entityId(id), null))

  /**
   * Increments lastid and reads it back under the lock on this, so callers of this instance never
   * get the same number. Example: lastid 41 for entity 5 becomes 42 and the result is
   * DravivoIdentifier.getId(5, 42). An entity id missing from dv$entity updates no row and fails.
   */
  override def newIdentifier(entityId: Short): Long = synchronized {
    if (update(keeper, null, Frag(s"""UPDATE $EntityTable SET "lastid" = "lastid" + 1 WHERE "entityid" = ?""", Seq(Short.box(entityId)))) != 1)
      fail(s"No entity with id $entityId; synchronise the database first")
    maxIdentifier(entityId)
  }

  /**
   * With no row, 0 is used, giving getId(entityId, 0).
   */
  override def maxIdentifier(entityId: Short): Long = synchronized {
    val last = query(keeper, null, Frag(s"""SELECT "lastid" FROM $EntityTable WHERE "entityid" = ?""", Seq(Short.box(entityId))))(rows(_)(_.getLong(1)))
    DravivoIdentifier.getId(entityId, last.headOption.getOrElse(0L))
  }

  /**
   * A counter per "Entity.attribute": increment its row, or insert the starting value when there
   * is none, then read it back. Example: a default value of " 100" gives 100 on the first call and
   * 101 on the next.
   */
  private def nextAutoNumber(request: AutoNumberGetRequest): DataTable = synchronized {
    val name = request.entityName + "." + request.attributeName
    if (update(keeper, null, Frag(s"""UPDATE $AutoNumberTable SET "value" = "value" + 1 WHERE "name" = ?""", Seq(name))) == 0) {
      // A missing entity or attribute, or a null or unparsable default value, falls back to 1; the
      // trim happens inside the Try.
      val initial = Option(core.getMetaObject(request.entityName)).flatMap(e => Option(e.getMetaPrimitive(request.attributeName)))
        .flatMap(p => Try(p.getDefaultValue.trim.toLong).toOption).getOrElse(1L)
      update(keeper, null, Frag(s"""INSERT INTO $AutoNumberTable ("name", "value") VALUES (?, ?)""", Seq(name, Long.box(initial))))
    }
    val value = query(keeper, null, Frag(s"""SELECT "value" FROM $AutoNumberTable WHERE "name" = ?""", Seq(name)))(rows(_)(rs => Long.box(rs.getLong(1))))
    singleValue("value", value.head)
  }

  /**
   * None for an absent key and for a key stored with NULL; SQL errors come back as a Failure.
   */
  override def get(key: String): Try[Option[String]] = Try {
    query(keeper, null, Frag(s"""SELECT "value" FROM $PropertyTable WHERE "name" = ?""", Seq(key)))(rows(_)(rs => Option(rs.getString(1)))).headOption.flatten
  }

  /**
   * UPDATE first, and INSERT only when no row matched; None stores NULL, and synchronized keeps
   * two writers in this instance from both inserting a new key.
   */
  override def set(key: String, value: Option[String]): Try[Unit] = Try(synchronized {
    if (update(keeper, null, Frag(s"""UPDATE $PropertyTable SET "value" = ? WHERE "name" = ?""", Seq(value.orNull, key))) == 0)
      update(keeper, null, Frag(s"""INSERT INTO $PropertyTable ("name", "value") VALUES (?, ?)""", Seq(key, value.orNull)))
  })

  // ---- JDBC helpers

  private def jdbc(value: Any): AnyRef = value match {
    // Timestamp is tested before Date because it is a subclass; other Dates become Timestamps, a
    // Scala BigDecimal is unwrapped, and anything else reaches the driver unchanged.
    case d: Timestamp => d
    case d: Date => new Timestamp(d.getTime)
    case d: BigDecimal => d.bigDecimal
    case v => v.asInstanceOf[AnyRef]
  }

  /** HSQLDB clears the thread's interrupt flag on each statement: an interrupt found on entry, or one that comes while
   *  the connection bus works, is set again on the way out (the outermost call watches). */
  private def keepingInterrupt[A](body: => A): A =
    // Nested calls run body directly, so only the outermost call restores the interrupt.
    if (interruptWatch.get != null) body else {
      // A new watch on each outermost call, because an interrupt closes the channel for good.
      val watch = new InterruptWatch
      interruptWatch.set(watch)
      // Removed in finally, so the thread's next outermost call starts a fresh watch even after an
      // exception.
      try watch.during(body) finally interruptWatch.remove()
    }

  /**
   * A profiler entry is made only when there is both a context and a profiler; SQL errors become
   * ConnectionBusException carrying the SQL, and the exit is logged in every case.
   */
  private def profiled[A](context: IContext, sql: String)(body: => A): A = {
    val entry = if (context != null && databaseProfiler != null) Option(databaseProfiler.logEnterDatabase(context, sql)) else None
    try keepingInterrupt(body) catch {
      case e: java.sql.SQLException => fail(s"Database error: ${e.getMessage} (query: $sql)", e)
    } finally entry.foreach(databaseProfiler.logExitDatabase(context, _))
  }

  /**
   * Parameters bind from index 1 through jdbc, and a positive timeout sets the JDBC query timeout
   * in seconds. Statement and result set close after read, so read must copy out what it needs.
   */
  private def query[A](connection: Connection, context: IContext, frag: Frag, timeout: Int = 0)(read: ResultSet => A): A =
    profiled(context, frag.sql) {
      Using.resource(connection.prepareStatement(frag.sql)) { statement =>
        frag.params.zipWithIndex.foreach { case (v, i) => statement.setObject(i + 1, jdbc(v)) }
        if (timeout > 0) statement.setQueryTimeout(timeout)
        Using.resource(statement.executeQuery())(read)
      }
    }

  /**
   * Returns the driver's update count; no timeout is set here.
   */
  private def update(connection: Connection, context: IContext, frag: Frag): Int = profiled(context, frag.sql) {
    Using.resource(connection.prepareStatement(frag.sql)) { statement =>
      frag.params.zipWithIndex.foreach { case (v, i) => statement.setObject(i + 1, jdbc(v)) }
      statement.executeUpdate()
    }
  }

  /**
   * Drains the cursor into a Seq, calling read once per row while the cursor is on it.
   */
  private def rows[A](rs: ResultSet)(read: ResultSet => A): Seq[A] = {
    val result = mutable.ArrayBuffer.empty[A]
    while (rs.next()) result += read(rs)
    result.toSeq
  }

  /**
   * Timestamps become java.util.Date, a BigInteger becomes a boxed Long, and other values pass
   * unchanged.
   */
  private def value(rs: ResultSet, index: Int): AnyRef = rs.getObject(index) match {
    case t: Timestamp => new Date(t.getTime)
    case i: java.math.BigInteger => Long.box(i.longValue)
    case v => v
  }

  /** Runs on the connection of the context's transaction, or on a connection of its own. */
  private def withConnection[A](context: IContext)(body: Connection => A): A = keepingInterrupt {
    // A context in a transaction whose id is registered uses that transaction's connection and
    // leaves it open. Anything else, an unregistered id included, opens a new connection that
    // autocommits and is closed after body.
    Option(context).filter(_.isInTransaction).flatMap(c => Option(transactions.get(c.getTransactionId))) match {
      case Some(transaction) => body(transaction.connection)
      case None => Using.resource(connection())(body)
    }
  }

  /**
   * Security applies only with a context that is not sudo, a request that keeps security on, and a
   * session that is not a system session; a null session counts as not a system session.
   */
  private def secure(context: IContext, request: GetRequestImpl): Boolean =
    context != null && !context.isSudo && !request.securityDisabled && !Option(context.getSession).exists(_.isSystemSession)

  /**
   * A one-row, one-column table named after its column; aggregates and autonumbers return their
   * value this way.
   */
  private def singleValue(name: String, value: AnyRef): DataTable = {
    val schema = new TableSchema(name, IndexedSeq(ColumnSchema(name, 0)))
    val table = new DataTableImpl(schema)
    table.rows.add(new DataRowImpl(table, schema, Array(value), null, null, None))
    table
  }

  /**
   * The resolver is lazy, so it is created, with the current time, only when a query uses a token;
   * each translator gets its own time.
   */
  private def translator(context: IContext, parameters: Map[String, AnyRef]): XPathSql = {
    lazy val resolver = tokenResolverCreator.createTokenValueResolver(context, new Date())
    // Each resolved token kind is unwrapped to its object, calendar or literal string.
    new XPathSql(core, context, parameters, token => resolver.resolve(token) match {
      case ObjectValue(o) => o
      case DateValue(calendar) => calendar
      case LiteralValue(s) => s
    })
  }

  // ---- retrieval

  override def createRetrievalSchema(): RetrievalSchema = new RetrievalSchemaImpl
  override def createMetaAssociationSchema(name: String, schema: RetrievalSchema): MetaAssociationSchema = MetaAssociationSchemaImpl(name, schema)
  override def createIdentifierGetRequest(): IdentifierGetRequest = new IdentifierGetRequestImpl
  override def createLimitedXPathTextGetRequest: XPathTextGetRequest = new XPathTextGetRequestImpl(true)
  override def createXPathTextGetRequest(): XPathTextGetRequest = new XPathTextGetRequestImpl(false)
  override def createOQLTextGetRequest: OQLTextGetRequest = new OQLTextGetRequestImpl
  override def createAutoNumberNextValueGetRequest(entityName: String, attributeName: String): GetRequest = new AutoNumberGetRequest(entityName, attributeName)
  override def createStoreRequest(storeType: StoreType): StoreRequest = new StoreRequestImpl(storeType)

  /**
   * Every get request passes the license check and counts as one select, autonumbers included.
   * Identifier and XPath requests try a remote source first and read the database only when that
   * gives None.
   */
  override def doRequest(context: IContext, request: GetRequest): Option[DataTable] = {
    licenseCheck()
    statistics.incrementSelects()
    request match {
      case r: AutoNumberGetRequest => Some(nextAutoNumber(r))
      case r: IdentifierGetRequestImpl =>
        // paged orders and pages the ids, and load reads their rows; a total of -1 means no count
        // was asked.
        remote(context, r).orElse(Some(withConnection(context)(c => load(c, context, r, paged(c, context, r), None, Nil, -1))))
      case r: XPathTextGetRequestImpl =>
        // The XPath is parsed once and shared by the remote path and the local path.
        val query = MxPathASTBuilder.buildMxPathQueryAST(r.getQuery)
        remote(context, r, query).orElse(Some(withConnection(context)(c => retrieve(c, context, r, query, Nil))))
      case r: OQLTextGetRequestImpl => Some(withConnection(context)(c => oql(c, context, r)))
      case other => fail(s"Unsupported request $other")
    }
  }

  /**
   * Keyed by the lower-cased handler name, so the lookup by source type ignores case; a second
   * handler with the same name replaces the first.
   */
  private val dataSourceHandlers = new ConcurrentHashMap[String, DataSourceQueryHandler]()
  override def addDataSourceQueryHandler(handler: DataSourceQueryHandler): Unit = dataSourceHandlers.put(handler.name.toLowerCase(Locale.ROOT), handler)

  /** An XPath retrieval or count of a remote entity: a SELECT (attribute constraints, sort, limit, offset) for the handler of its source type. */
  private def remote(context: IContext, request: XPathTextGetRequestImpl, query: MxPathQuery): Option[DataTable] = {
    // Applies only when the root entity exists and is remote; a local entity gives None.
    Option(core.getMetaObject(query.pathExpr.identifier)).filter(_.isRemote).map { entity =>
      // Only a plain entity path with optional constraints, and at most a count aggregate, can go
      // to a handler.
      if (query.pathExpr.subPath.nonEmpty || query.aggregateFunction.exists(_ != AggregateFunction.Count)) fail(s"Unsupported query of a remote entity: ${request.getQuery}")
      val sql = translator(context, request.parameters)
      // Turns a constraint into the select tree: operators and function calls recurse and a bare
      // attribute name becomes an attribute reference. true(), false() and everything else must
      // reduce to a literal operand or fail.
      def value(e: Expr): select.ValueExpr = e match {
        case BinaryExpr(op, l, r) => select.BinaryExpr(op, value(l), value(r))
        case FunctionCallExpr(f, args) if f != "true" && f != "false" => select.FunctionCall(f, args.map(value))
        case PathExpr(name, Nil, None) => select.AttributeRef(Seq(name))
        case other => select.Literal(sql.operand(other).fold(identity, _ => fail(s"Unsupported constraint on a remote entity: $other")))
      }
      // Several bracketed constraints are joined with and; no constraints gives no WHERE.
      val where = query.pathExpr.expressions.map(value).reduceOption(select.BinaryExpr("and", _, _))
      // Lazy, so the count query runs only for a count aggregate or when retrieveCount is set.
      lazy val count = remoteQuery(context, entity, where, count = true)
      val schema = request.getRetrievalSchema().asInstanceOf[RetrievalSchemaImpl]
      // A count aggregate returns the handler's count table as is.
      if (query.aggregateFunction.nonEmpty) count
      else {
        // Sorts become order items, ascending unless DESC; amount and offset are passed only when
        // positive.
        val table = remoteQuery(context, entity, where, count = false, schema.sorts.asScala.toSeq.map(s =>
          select.OrderItem(select.AttributeRef(Seq(s.memberName)), s.direction != SortDirection.DESC)), Some(schema.amount).filter(_ > 0), Some(schema.offset).filter(_ > 0))
        // With retrieveCount the page is wrapped, and the total is taken from the count table's
        // first cell when the wrapper is built.
        if (!request.retrieveCount) table else new DataTable {
          override def getSchema() = table.getSchema()
          override def getRows() = table.getRows()
          override def getRowCount = table.getRowCount
          override val getTotalRowCount = count.getRows.get(0).getValue[Number](context, 0).longValue
        }
      }
    }
  }

  /** The objects with the ids when they are all of one remote entity: their remote keys go to the handler as a key filter. */
  private def remote(context: IContext, request: IdentifierGetRequestImpl): Option[DataTable] =
    // Applies only when the ids' entities reduce to exactly one remote entity, so an empty list or
    // mixed entities give None. The keys become id = k1 or id = k2 …; an id of an unknown entity
    // fails in entityOf.
    Some(request.identifiers.toSeq.map(i => entityOf(i.toLong)).distinct).collect { case Seq(entity) if entity.isRemote =>
      remoteQuery(context, entity, request.identifiers.map(i => select.BinaryExpr("=", select.AttributeRef(Seq(Id)), select.Literal(i)): select.ValueExpr)
        .reduceOption(select.BinaryExpr("or", _, _)), count = false)
    }

  /**
   * The handler is found by the entity's source type, ignoring case, with "" when the entity has
   * no source. The query asks for the id and every mapped-value attribute, or for one count
   * column.
   */
  private def remoteQuery(context: IContext, entity: IMetaObject, where: Option[select.ValueExpr], count: Boolean, orderBy: Seq[select.OrderItem] = Nil,
                          limit: Option[Long] = None, offset: Option[Long] = None): DataTable = {
    val sourceType = entity.asInstanceOf[IMetaObjectExt].getSource.map[String](_.sourceType).orElse("")
    val handler = Option(dataSourceHandlers.get(sourceType.toLowerCase(Locale.ROOT))).getOrElse(fail(s"No data source for remote entity ${entity.getName}"))
    val names = Id +: entity.getMetaPrimitives.asScala.filter(_.getValueType == ValueType.MappedValue).map(_.getName).toSeq
    val items = if (count) Seq(select.SelectItem(select.FunctionCall("count", Nil), "count")) else names.map(n => select.SelectItem(select.AttributeRef(Seq(n)), n))
    handler.handle(None, createExecutionContext(context), select.SelectQuery(entity.getName, items, where, orderBy, limit, offset)).result
  }

  /** An OQL query: rows of its columns, or for SELECT * the objects of its entity. */
  private def oql(c: Connection, context: IContext, request: OQLTextGetRequestImpl): DataTable = {
    // Translates the OQL with a read condition per entity alias from readable; the result columns
    // are then reached as c1, c2, … in the outer query.
    val sql = translator(context, request.parameters)
    val q = new OqlSql(core, sql, request.parameters).translate(request.getQuery, (alias, entity) => readable(sql, context, request, entity, alias))
    val schema = request.getRetrievalSchema().asInstanceOf[RetrievalSchemaImpl]
    // A sort whose member matches no column name, ignoring case, is left out. Example: with
    // columns (Name, Total), a DESC sort on total gives ORDER BY c2 DESC.
    val order = schema.sorts.asScala.toSeq.flatMap(s => Some(q.columns.indexWhere(_.name.equalsIgnoreCase(s.memberName))).filter(_ >= 0)
      .map(i => s"c${i + 1}" + (if (s.direction == SortDirection.DESC) " DESC" else " ASC")))
    // OFFSET … ROWS and FETCH FIRST … ROWS ONLY, each added only when positive.
    val page = (if (schema.offset > 0) s" OFFSET ${schema.offset} ROWS" else "") + (if (schema.amount > 0) s" FETCH FIRST ${schema.amount} ROWS ONLY" else "")
    // Without order or page the translated SQL runs as is; otherwise it becomes subquery q so the
    // cN aliases can be sorted on.
    val paged = if (order.isEmpty && page.isEmpty) q.sql
      else Frag("SELECT * FROM (") + q.sql + ") q" + (if (order.isEmpty) "" else order.mkString(" ORDER BY ", ", ", "")) + page
    // The count runs over the unpaged query, so it gives the total and not the page size.
    val total = if (request.retrieveCount) query(c, context, Frag("SELECT COUNT(*) FROM (") + q.sql + ") q")(rows(_)(_.getLong(1))).head else -1L
    // For SELECT * the first column's ids are loaded as whole objects, and distinct keeps the
    // first position of a repeated id.
    q.star match {
      case Some(entity) => load(c, context, request, query(c, context, paged, request.queryTimeout)(rows(_)(_.getLong(1))).distinct, Some(entity), Nil, total)
      case None =>
        val tableSchema = new TableSchema(q.entityName, q.columns.zipWithIndex.map { case (column, i) =>
          ColumnSchema(column.name, i, column.primitive.orNull, isPrimaryKey = q.idColumn.contains(i)) }.toIndexedSeq)
        val table = new DataTableImpl(tableSchema, total)
        query(c, context, paged, request.queryTimeout)(rows(_) { rs =>
          // Id columns become identifiers; other values go through value().
          val values = q.columns.indices.map(i => (value(rs, i + 1), q.columns(i).isId) match {
            case (n: Number, true) => identifier(n.longValue)
            case (v, _) => v
          })
          // The row's primary key is the id column's identifier when the query has one, else null.
          val id = q.idColumn.map(values(_)).collect { case i: IDravivoIdentifier => i }.orNull
          table.rows.add(new DataRowImpl(table, tableSchema, values.toArray, id, q.entityName, None))
        })
        table
    }
  }

  /** The condition that the context may read objects of the entity under t0 (TRUE when security does not apply). */
  private def readable(sql: XPathSql, context: IContext, request: GetRequestImpl, entity: IMetaObject, alias: String = "t0"): Frag =
    // Any access rule without an XPath allows reading all objects, giving TRUE. With only XPath
    // rules, an object is readable when any rule's constraint holds, and no rules at all give
    // FALSE.
    if (!secure(context, request) || !entity.getMetaObjectAccessesWithoutXPath(context).isEmpty) Frag("TRUE")
    else entity.getMetaObjectAccessesWithXPath(context).asScala.map(a => Frag("(") + sql.constraints(alias, entity, a.getXpathConstraint) + ")") match {
      case rules if rules.isEmpty => Frag("FALSE")
      case rules => Frag("(") + Frag.join(rules.toSeq, " OR ") + ")"
    }

  private def retrieve(c: Connection, context: IContext, request: XPathTextGetRequestImpl, mxQuery: MxPathQuery, columns: Seq[(String, String)]): DataTable = {
    val sql = translator(context, request.parameters)
    // root holds the root entity, its WHERE fragment and, for aggregates, the target attribute.
    val root = sql.root(mxQuery)
    val from = s"FROM ${quote(table(root.entity))} t0 WHERE "
    // The query's constraints and the read condition are ANDed, so aggregates and counts also see
    // only readable objects.
    val where = root.where + " AND " + readable(sql, context, request, root.entity)
    mxQuery.aggregateFunction match {
      case Some(function) =>
        // Without an attribute the aggregate runs on the id column.
        val target = root.attribute.map(sql.attribute("t0", root.entity, _)).getOrElse(col("t0", Id))
        val result = query(c, context, Frag(s"SELECT $function($target) $from") + where, request.queryTimeout)(rows(_)(value(_, 1)))
        // An empty result gives null, and an Integer value is widened to a Long.
        singleValue(function.toString.toLowerCase, result.headOption.orNull match {
          case i: java.lang.Integer => Long.box(i.longValue)
          case v => v
        })
      case None =>
        // FOR UPDATE is added only when the request's lock type asks to lock for update.
        val lock = if (request.lockType.lockForUpdate) " FOR UPDATE" else ""
        // Ids come first, in the requested order and page; load then fetches their rows in that
        // order.
        val ids = query(c, context, Frag(s"SELECT ${col("t0", Id)} $from") + where + orderAndPage(sql, root.entity, request, columns) + lock,
          request.queryTimeout)(rows(_)(_.getLong(1)))
        // An unpaged count with the same condition, or -1 when not asked.
        val total = if (request.retrieveCount) query(c, context, Frag(s"SELECT COUNT(*) $from") + where)(rows(_)(_.getLong(1))).head else -1L
        load(c, context, request, ids, Some(root.entity), columns, total)
    }
  }

  /** ORDER BY the request's sorts (then the id) with its amount and offset, on the entity's table as t0. */
  private def orderAndPage(sql: XPathSql, entity: IMetaObject, request: GetRequestImpl, columns: Seq[(String, String)] = Nil): String = {
    val schema = request.getRetrievalSchema().asInstanceOf[RetrievalSchemaImpl]
    val order = schema.sorts.asScala.map { s =>
      // A sort member that names a column alias is replaced by that column's path, so execute can
      // sort on its expression columns.
      val target = columns.collectFirst { case (alias, path) if alias == s.memberName => path }.getOrElse(s.memberName)
      sql.scalar("t0", entity, target) + (if (s.direction == SortDirection.DESC) " DESC" else " ASC")
    } :+ s"${col("t0", Id)} ASC"
    // The id is appended last, so ties always break the same way across pages. Example: one DESC
    // sort on Name, amount 20 and offset 40 give ORDER BY <Name> DESC, <id> ASC LIMIT 20 OFFSET
    // 40.
    s" ORDER BY ${order.mkString(", ")}" + (if (schema.amount > 0) s" LIMIT ${schema.amount}" else "") + (if (schema.offset > 0) s" OFFSET ${schema.offset}" else "")
  }

  /** The request's ids; with a sort, amount or offset, those of them in that order and page. */
  private def paged(c: Connection, context: IContext, request: IdentifierGetRequestImpl): Seq[Long] = {
    val ids = request.identifiers.map(_.toLong).toSeq
    val schema = request.getRetrievalSchema().asInstanceOf[RetrievalSchemaImpl]
    // Without sort or paging the ids return exactly as given.
    if (ids.isEmpty || (schema.sorts.isEmpty && schema.amount <= 0 && schema.offset <= 0)) ids
    else {
      // Sorting and paging run in SQL on the first id's entity table, with one ? per id.
      val entity = entityOf(ids.head)
      query(c, context, Frag(s"SELECT ${col("t0", Id)} FROM ${quote(table(entity))} t0 WHERE ${col("t0", Id)} IN (${ids.map(_ => "?").mkString(", ")})" +
        orderAndPage(translator(context, request.parameters), entity, request), ids.map(Long.box)), request.queryTimeout)(rows(_)(_.getLong(1)))
    }
  }

  /** The objects with the ids, in that order, as rows of their own entities. */
  private def load(c: Connection, context: IContext, request: GetRequestImpl, ids: Seq[Long], entity: Option[IMetaObject],
                   columns: Seq[(String, String)], total: Long): DataTable = {
    // The table is named after the given entity, else the first id's entity, else null for no ids;
    // its schema holds only the id column, and each row carries its own schema.
    val tableSchema = new TableSchema(entity.orElse(ids.headOption.map(entityOf)).map(_.getName).orNull, IndexedSeq(ColumnSchema(Id, 0, null, isPrimaryKey = true)))
    val table = new DataTableImpl(tableSchema, total)
    // Ids are grouped by entity id, so each entity's rows come from one rowsOf call on its own
    // table.
    val loaded = ids.distinct.groupBy(entityId).flatMap { case (_, group) => rowsOf(c, context, request, table, entityOf(group.head), group, columns) }
    // Walks the requested ids again, so rows come out in request order; ids without a row are
    // skipped and a repeated id repeats its row.
    ids.flatMap(loaded.get).foreach(table.rows.add)
    table
  }

  private def rowsOf(c: Connection, context: IContext, request: GetRequestImpl, result: DataTableImpl, entity: IMetaObject, ids: Seq[Long],
                     extra: Seq[(String, String)]): Map[Long, DataRowImpl] = {
    // An empty set of primitive names means all attributes.
    val wanted = request.getRetrievalSchema().getMetaPrimitiveNames.asScala.toSet
    // An association with a schema of its own holds the rows of the associated objects, retrieved with that schema.
    val nested = request.getRetrievalSchema().getMetaAssociationSchemas.asScala.map(s => s.getMetaAssociationName -> s.getRetrievalSchema).toMap
    // onlyRights fetches no members, only ids and access rules. Otherwise a name is included when
    // the set is empty, contains it, or has a nested schema for it.
    def include(name: String) = !request.onlyRights && (wanted.isEmpty || wanted(name) || nested.contains(name))
    // Binary attributes are left out here; retrieveBinaryField reads them separately.
    val primitives = entity.getMetaPrimitives.asScala.toSeq.filter(p => stored(p) && p.getType != PrimitiveType.Binary && include(p.getName))
    // Only associations where this entity is the parent become columns.
    val associations = entity.getMetaAssociationsParent.asScala.toSeq.filter(a => persistable(a) && include(a.getName))
    val secured = secure(context, request)
    // With security on, each XPath rule becomes a boolean column in the select, and the rules
    // without XPath are granted to every row.
    val ruleAccesses = if (secured) entity.getMetaObjectAccessesWithXPath(context).asScala.toSeq else Nil
    val plainAccesses = if (secured) entity.getMetaObjectAccessesWithoutXPath(context).asScala.toSeq else Nil
    // Column order is id, primitives, associations, extras; only primitive columns carry their
    // primitive, because lift gives None past the primitives.
    val names = primitives.map(_.getName) ++ associations.map(_.getName) ++ extra.map(_._1)
    val schema = new TableSchema(entity.getName, (ColumnSchema(Id, 0, null, isPrimaryKey = true) +: names.zipWithIndex.map { case (n, i) =>
      ColumnSchema(n, i + 1, primitives.lift(i).orNull) }).toIndexedSeq)
    // Ids go in chunks of 500, with one SELECT and one link query per association for each chunk,
    // so the IN lists stay bounded.
    ids.grouped(500).flatMap { group =>
      val sql = translator(context, request.parameters)
      val selects = (col("t0", Id) +: primitives.map(sql.attribute("t0", entity, _))).map(Frag(_)) ++ extra.map(e => Frag(sql.scalar("t0", entity, e._2))) ++
        ruleAccesses.map(a => Frag("CASE WHEN ") + sql.constraints("t0", entity, a.getXpathConstraint) + " THEN TRUE ELSE FALSE END")
      val frag = Frag("SELECT ") + Frag.join(selects, ", ") + s" FROM ${quote(table(entity))} t0 WHERE ${col("t0", Id)} IN (${group.map(_ => "?").mkString(", ")})"
      val links = associations.map { a =>
        // forward decides which side of the association table holds this entity's ids.
        val (from, to) = if (forward(entity, a)) (Parent, Child) else (Child, Parent)
        query(c, context, Frag(s"SELECT ${quote(from)}, ${quote(to)} FROM ${quote(table(a))} WHERE ${quote(from)} IN (${group.map(_ => "?").mkString(", ")})",
          group.map(Long.box)))(rows(_)(rs => rs.getLong(1) -> rs.getLong(2))).groupMap(_._1)(_._2)
      }
      // The chunk's ids are appended after the parameters that the select fragments already carry.
      query(c, context, frag.copy(params = frag.params ++ group.map(Long.box)), request.queryTimeout)(rows(_) { rs =>
        val id = rs.getLong(1)
        // Result columns start at 2, after the id, with extras after the primitives and then one
        // boolean per rule. Example: 3 primitives, 1 extra and 2 rules put the extra at 5 and the
        // rules at 6 and 7.
        val values = primitives.indices.map(i => value(rs, i + 2)) ++ associations.zip(links).map { case (a, link) =>
          val targets = link.getOrElse(id, Nil).map(identifier)
          // An association with a nested schema holds a table of the linked objects, loaded with
          // that schema, this request's security setting and its timeout. Otherwise a REFERENCE
          // gives one identifier or null, and other types give a list.
          nested.get(a.getName).map { s =>
            val sub = new IdentifierGetRequestImpl
            sub.schema = s; sub.securityDisabled = request.securityDisabled; sub.queryTimeout = request.queryTimeout
            // One nested load per row, on the same connection.
            load(c, context, sub, link.getOrElse(id, Nil), None, Nil, -1)
          }.getOrElse(if (a.getType == AssociationType.REFERENCE) targets.headOption.orNull else new java.util.ArrayList[IDravivoIdentifier](targets.asJava))
        } ++ extra.indices.map(i => value(rs, primitives.size + i + 2))
        // The rules whose constraint held for this row; with security on, the row's access list is
        // the rules without XPath plus these, else None.
        val granted = ruleAccesses.zipWithIndex.collect { case (a, i) if rs.getBoolean(primitives.size + extra.size + i + 2) => a }
        id -> new DataRowImpl(result, schema, (identifier(id) +: values).toArray[AnyRef], identifier(id), entity.getName,
          if (secured) Some(plainAccesses ++ granted) else None)
      })
    }.toMap
  }

  // ---- storing

  override def doRequest(context: IContext, request: StoreRequest): Unit = {
    licenseCheck()
    val storeType = request.asInstanceOf[StoreRequestImpl].storeType
    // Objects of non-persistable entities are skipped. The rest are counted by store type and
    // written on the context's transaction connection, or on one connection for the whole request.
    withConnection(context)(c => request.getObjects.asScala.filter(o => persistable(o.getMetaObject)).foreach { o =>
      storeType match {
        case StoreType.DELETE => statistics.incrementDeletes()
        case StoreType.CREATE => statistics.incrementInserts()
        case _ => statistics.incrementUpdates()
      }
      // heldVersion takes the sudo context by name, so it is made only when optimistic locking
      // needs it.
      if (storeType == StoreType.DELETE) delete(c, context, o.getId.toLong, heldVersion(o, sudo(context))) else save(c, context, o, storeType == StoreType.CREATE)
    })
  }

  /**
   * A null context becomes a new system context.
   */
  private def sudo(context: IContext): IContext = if (context == null) core.createSystemContext() else context.createSudoClone()

  /** With optimistic locking, the version the object held before this commit (0 when new), which its row must still have;
   *  read in the sudo context, which is made only then. */
  private def heldVersion(o: IDravivoObject, sudo: => IContext): Option[AnyRef] =
    // Only when optimistic locking is on and the entity has the version attribute; otherwise None,
    // and writes skip the version check.
    Option(o.getMetaObject.getMetaPrimitive(SystemModuleConstants.OPTIMISTIC_LOCK_VERSION)).filter(_ => optimisticLocking).map(p => o.getValue[AnyRef](sudo, p.getName))

  /** Updates or deletes the row `id` of the entity's table; where the table holds the version column, only while the row
   *  has the held version. A row that has another was changed by someone else since: refused. */
  private def write(c: Connection, context: IContext, entity: IMetaObject, frag: Frag, id: java.lang.Long, version: Option[AnyRef]): Int = {
    // The version is checked only on the table that declares the attribute, and only when a held
    // version was given.
    val held = Option(entity.getDeclaredMetaPrimitive(SystemModuleConstants.OPTIMISTIC_LOCK_VERSION)).zip(version)
    val count = update(c, context, held.fold(frag) { case (p, v) => frag + Frag(s" AND ${quote(column(p))} = ?", Seq(v)) })
    // A zero count alone is no conflict, since the caller may insert a missing row; only a row
    // that exists with another version throws.
    if (count == 0 && held.nonEmpty && exists(c, context, entity, id))
      throw new ConcurrentModificationException(s"${entity.getName} object $id no longer has version ${held.get._2}: someone else changed it")
    count
  }

  /** The optimistic lock version is stored as the next one, which the commit gives the object once it is stored. */
  private def memberValue(o: IDravivoObject, context: IContext, primitive: IMetaPrimitive): AnyRef = o.getValue[AnyRef](context, primitive.getName) match {
    // Enum values are stored by their identifier.
    case e: IMetaEnumValue => e.getIdentifier
    // Example: an object at version 3 is written as 4, while write still matches 3 in its WHERE
    // clause.
    case v: java.lang.Long if primitive.getName == SystemModuleConstants.OPTIMISTIC_LOCK_VERSION => Long.box(v + 1)
    case v => jdbc(v)
  }

  /** Writes the object's attributes (all when new or without a row yet, else the changed ones) and associations. */
  private def save(c: Connection, context: IContext, o: IDravivoObject, isNew: Boolean): Unit = {
    val sudo = this.sudo(context)
    val version = heldVersion(o, sudo)
    // None for a new object selects all columns; otherwise only the names of the changed members.
    val changed = if (isNew) None else Some(o.getChangedMembers(sudo).asScala.map(_.getName).toSet)
    val id = Long.box(o.getId.toLong)
    // Walks the inheritance chain reversed, one table per entity.
    chain(o.getMetaObject).reverse.foreach { entity =>
      val all = storedColumns(entity).filter(_.getType != PrimitiveType.Binary)
      // The version column is written on every update of the table that holds it, so each store
      // raises the version even when only other attributes changed.
      val columns = changed.fold(all)(names => all.filter(p => names(p.getName) || p.getName == SystemModuleConstants.OPTIMISTIC_LOCK_VERSION))
      // An entity with no columns to write counts as updated; the next step then only checks that
      // its row exists.
      val updated = columns.isEmpty || write(c, context, entity, Frag(s"UPDATE ${quote(table(entity))} SET ${columns.map(p => quote(column(p)) + " = ?").mkString(", ")} WHERE ${quote(Id)} = ?",
        columns.map(memberValue(o, sudo, _)) :+ id), id, version) > 0
      // When no row was updated, or there was nothing to update and no row exists, the full row is
      // inserted with every non-binary column. A new object therefore gets an UPDATE that finds
      // nothing, then an INSERT, per table.
      if (!updated || (columns.isEmpty && !exists(c, context, entity, id)))
        update(c, context, Frag(s"INSERT INTO ${quote(table(entity))} (${(Id +: all.map(column)).map(quote).mkString(", ")}) VALUES (${("?" +: all.map(_ => "?")).mkString(", ")})",
          id +: all.map(memberValue(o, sudo, _))))
    }
    // On update only changed associations are rewritten, and new objects write all of them; each
    // is replaced whole by deleting this object's links and inserting the current targets.
    o.getMetaObject.getMetaAssociationsParent.asScala.filter(a => persistable(a) && changed.forall(_(a.getName))).foreach { a =>
      val (mine, other) = if (forward(o.getMetaObject, a)) (Parent, Child) else (Child, Parent)
      update(c, context, Frag(s"DELETE FROM ${quote(table(a))} WHERE ${quote(mine)} = ?", Seq(id)))
      val targets = o.getValue[AnyRef](sudo, a.getName) match {
        case null => Nil
        case i: IDravivoIdentifier => Seq(i)
        case list: java.util.Collection[_] => list.asScala.collect { case i: IDravivoIdentifier => i }.toSeq
        case other => fail(s"Unexpected value of association ${a.getName}: $other")
      }
      // distinct keeps a repeated target from breaking the table's (parent, child) primary key.
      targets.distinct.foreach(t => update(c, context, Frag(s"INSERT INTO ${quote(table(a))} (${quote(mine)}, ${quote(other)}) VALUES (?, ?)", Seq(id, Long.box(t.toLong)))))
    }
  }

  /**
   * True when the query returns any row; next() is read while query still holds the result set
   * open.
   */
  private def exists(c: Connection, context: IContext, entity: IMetaObject, id: java.lang.Long): Boolean =
    query(c, context, Frag(s"SELECT 1 FROM ${quote(table(entity))} WHERE ${quote(Id)} = ?", Seq(id)))(_.next())

  /** Deletes the object's rows, the generalization's (which holds the version column) first. */
  private def delete(c: Connection, context: IContext, id: Long, version: Option[AnyRef] = None): Unit = {
    // Fails for an id whose entity is unknown.
    val entity = entityOf(id)
    val boxed = Long.box(id)
    // Each table's DELETE goes through write, so a version mismatch on the declaring table throws.
    chain(entity).reverse.foreach(e => write(c, context, e, Frag(s"DELETE FROM ${quote(table(e))} WHERE ${quote(Id)} = ?", Seq(boxed)), boxed, version))
    // Links are removed from both sides of every persistable association whose end satisfies isSub
    // for this entity.
    core.getMetaAssociations.filter(a => persistable(a)).foreach { a =>
      Seq(Parent -> a.getParent, Child -> a.getChild).collect { case (side, end) if isSub(entity, end) => side }
        .foreach(side => update(c, context, Frag(s"DELETE FROM ${quote(table(a))} WHERE ${quote(side)} = ?", Seq(boxed))))
    }
  }

  /**
   * Selects the matching ids ordered by id and limited by the schema's amount, hands them to the
   * callback, then deletes each by id without a held version.
   */
  override def doDeleteByConstraintRequest(context: IContext, request: XPathTextGetRequest, callback: Seq[IDravivoIdentifier] => Unit): Unit = {
    licenseCheck()
    val r = request.asInstanceOf[XPathTextGetRequestImpl]
    withConnection(context) { c =>
      val sql = translator(context, r.parameters)
      val root = sql.root(MxPathASTBuilder.buildMxPathQueryAST(r.getQuery))
      val limit = if (r.getRetrievalSchema().getAmount > 0) s" LIMIT ${r.getRetrievalSchema().getAmount}" else ""
      val ids = query(c, context, Frag(s"SELECT ${col("t0", Id)} FROM ${quote(table(root.entity))} t0 WHERE ") + root.where +
        s" ORDER BY ${col("t0", Id)}$limit", r.queryTimeout)(rows(_)(_.getLong(1)))
      if (ids.nonEmpty) {
        // The callback runs before any row is removed, and is skipped when nothing matched.
        callback(ids.map(identifier))
        ids.foreach(delete(c, context, _))
      }
    }
  }

  // ---- binary fields

  private def binaryColumn(parent: IDravivoObject, name: String): (IMetaObject, IMetaPrimitive) = {
    // Fails for an unknown attribute; the column lives in the table of the entity that declares
    // it.
    val primitive = Option(parent.getMetaObject.getMetaPrimitive(name)).getOrElse(fail(s"No attribute $name on ${parent.getType}"))
    (declaring(parent.getMetaObject, primitive), primitive)
  }

  /**
   * The bytes are read whole into memory and returned as a stream; no row or a NULL value gives
   * null.
   */
  override def retrieveBinaryField(context: IContext, parent: IDravivoObject, name: String): InputStream = withConnection(context) { c =>
    val (entity, primitive) = binaryColumn(parent, name)
    query(c, context, Frag(s"SELECT ${quote(column(primitive))} FROM ${quote(table(entity))} WHERE ${quote(Id)} = ?", Seq(Long.box(parent.getId.toLong))))(
      rows(_)(rs => Option(rs.getBytes(1)))).headOption.flatten.map(new ByteArrayInputStream(_)).orNull
  }

  override def commitBinaryField(context: IContext, parent: IDravivoObject, name: String, in: InputStream, length: Option[Long]): Unit =
    withConnection(context) { c =>
      val (entity, primitive) = binaryColumn(parent, name)
      val id = Long.box(parent.getId.toLong)
      // The INSERT lists the column before the id, so both statements take the value as parameter
      // 1 and the id as parameter 2.
      val sql = if (exists(c, context, entity, id)) s"UPDATE ${quote(table(entity))} SET ${quote(column(primitive))} = ? WHERE ${quote(Id)} = ?"
                else s"INSERT INTO ${quote(table(entity))} (${quote(column(primitive))}, ${quote(Id)}) VALUES (?, ?)"
      profiled(context, sql)(Using.resource(c.prepareStatement(sql)) { statement =>
        // A null stream stores NULL; with a length the stream is bound with it, otherwise without
        // a length.
        if (in == null) statement.setNull(1, java.sql.Types.BLOB)
        else length.fold(statement.setBinaryStream(1, in))(l => statement.setBinaryStream(1, in, l))
        statement.setLong(2, id)
        statement.executeUpdate()
      })
    }

  // ---- transactions

  override def startTransaction(): UUID = {
    // Each transaction owns a new connection with autocommit off, open until commit or rollback.
    val c = connection()
    c.setAutoCommit(false)
    statistics.incrementTransactions()
    val id = UUID.randomUUID()
    transactions.put(id, new Transaction(c))
    id
  }

  private def transaction(id: UUID) = Option(transactions.get(id)).getOrElse(fail(s"No transaction $id"))

  override def addSavepoint(transactionId: UUID): UUID = {
    val t = transaction(transactionId)
    val id = UUID.randomUUID()
    // The savepoint id is a new UUID, not the JDBC savepoint's own id.
    t.savepoints.put(id, t.connection.setSavepoint())
    id
  }

  override def removeSavepoint(transactionId: UUID, savepointId: UUID): Unit = {
    val t = transaction(transactionId)
    // An unknown savepoint id is ignored, but the transaction must exist.
    Option(t.savepoints.remove(savepointId)).foreach(t.connection.releaseSavepoint)
  }

  override def rollbackSavepoint(transactionId: UUID, savepointId: UUID): Unit = {
    val t = transaction(transactionId)
    // Rolls back to the savepoint and forgets it.
    Option(t.savepoints.remove(savepointId)).foreach(t.connection.rollback)
  }

  /**
   * Removes the transaction first, so it ends only once. The connection closes even when commit or
   * rollback throws, and an unknown id does nothing.
   */
  private def end(transactionId: UUID)(finish: Connection => Unit): Unit =
    Option(transactions.remove(transactionId)).foreach(t => try finish(t.connection) finally t.connection.close())

  override def commitTransaction(transactionId: UUID): Unit = end(transactionId)(_.commit())
  override def rollbackTransaction(transactionId: UUID): Unit = end(transactionId)(_.rollback())
  override def isTransactionAlive(transactionId: UUID): Boolean = transactions.containsKey(transactionId)

  // ---- names

  override def getDatabaseTableName(metaObject: IMetaObject): String = table(metaObject)
  override def getDatabaseTableName(association: IMetaAssociation): String = table(association)
  override def getDatabaseColumnName(primitive: IMetaPrimitive): String = column(primitive)
  override def getDatabaseParentColumnName(association: IMetaAssociation): String = Parent
  override def getDatabaseChildColumnName(association: IMetaAssociation): String = Child
  /**
   * Resolves an entity name to the id of its meta object through core on each call.
   */
  override val getRemoteKeyMapping: RemoteKeyMapping = new RemoteKeyMapping { def entityId(entityName: String) = core.getMetaObject(entityName).getId }

  // ---- ConnectionBusExt (data storage API)

  override def createExecutionContext(context: IContext): ExecutionContext = ExecutionContextImpl(context, None)

  /** The connection of a streaming transaction context, else of the underlying context's transaction. */
  private def withExecutionContext[A](executionContext: ExecutionContext)(body: Connection => A): A =
    // A transaction context is used only when the underlying context is not in a transaction;
    // otherwise that transaction's connection wins.
    executionContext.transactionContext.filter(_ => !executionContext.underlyingContext.isInTransaction) match {
      // The first use of a transaction context opens a connection with autocommit off and keeps it
      // until commit. Lookup and insert run under one lock, so two threads cannot open two
      // connections for one context.
      case Some(tc) => body(streaming.synchronized(Option(streaming.get(tc)).getOrElse {
        val c = connection()
        c.setAutoCommit(false)
        streaming.put(tc, c)
        c
      }))
      case None => withConnection(executionContext.underlyingContext)(body)
    }

  override def executeWithConnection[A](executionContext: Option[ExecutionContext], function: java.util.function.Function[Connection, A]): A =
    // Without an execution context, runs on a new autocommitting connection, as withConnection
    // does for a null context.
    executionContext.fold(withConnection(null)(function.apply))(withExecutionContext(_)(function.apply))

  override def commit(transactionContext: TransactionContext): Unit =
    // Removes the connection under the lock, then commits and closes it outside the lock; an
    // unknown transaction context does nothing.
    streaming.synchronized(Option(streaming.remove(transactionContext))).foreach(c => try c.commit() finally c.close())

  /** A column "Association/Entity" holds the rows of the objects the row's object is associated with. */
  private def expand(c: Connection, context: IContext, request: GetRequestImpl, columns: Seq[com.dravivo.datastorage.QueryBuilder.Column],
                     found: Seq[DataRowImpl]): Seq[Row] = {
    // Only columns whose XPath is exactly Association/Entity, with both names known, are expanded;
    // other columns keep their values.
    val expanded = columns.flatMap(col => col.xpath.split('/') match {
      case Array(a, e) if core.getMetaAssociation(a) != null && core.getMetaObject(e) != null => Some((col.alias, core.getMetaAssociation(a), core.getMetaObject(e)))
      case _ => None
    })
    if (expanded.isEmpty || found.isEmpty) found
    else {
      // Per expanded column, one query for the links of all rows and one load of the associated objects.
      val ids = found.map(_.getPrimaryKeyValue[IDravivoIdentifier].toLong)
      val associated = expanded.map { case (alias, association, target) =>
        // The direction comes from the first row's entity, so all found rows are taken to be of
        // that entity.
        val (from, to) = if (forward(core.getMetaObject(found.head.entityName), association)) (Parent, Child) else (Child, Parent)
        val links = ids.grouped(500).flatMap(group => query(c, context, Frag(s"SELECT ${quote(from)}, ${quote(to)} FROM ${quote(table(association))} " +
          s"WHERE ${quote(from)} IN (${group.map(_ => "?").mkString(", ")})", group.map(Long.box)))(rows(_)(rs => rs.getLong(1) -> rs.getLong(2)))).toSeq
        // Targets are loaded once per column, with the request's schema and security, then looked
        // up by id.
        val loaded = load(c, context, request, links.map(_._2).distinct, Some(target), Nil, -1).getRows.asScala
          .map(r => r.getPrimaryKeyValue[IDravivoIdentifier].toLong -> (r: Row)).toMap
        // Rows without links get no entry and end up with an empty list; a target the load did not
        // return is left out of the list.
        alias -> links.groupMap(_._1)(link => loaded.get(link._2)).view.mapValues(_.flatten.toList).toMap
      }
      found.map { row =>
        // Copies the row's values and puts each expanded list in its alias's slot, building a new
        // row and leaving the original as it was.
        val values = (0 until row.getSchema.getColumnCount).map(row(_)).toArray
        val id = row.getPrimaryKeyValue[IDravivoIdentifier].toLong
        associated.foreach { case (alias, byRow) => values(row.getColumnIndex(alias)) = byRow.getOrElse(id, Nil) }
        new DataRowImpl(row.getDataTable().asInstanceOf[DataTableImpl], row.getSchema, values, row.getPrimaryKeyValue, row.entityName, row.getMetaObjectAccessList)
      }
    }
  }

  override def execute(builder: com.dravivo.datastorage.impl.QueryBuilder): Seq[Row] = {
    licenseCheck()
    val context = builder.executionContext.underlyingContext
    // Limit is set only when 0 or more, offset always, and sorts by alias.
    val request = new XPathTextGetRequestImpl(builder.shouldLimitXPath)
    val schema = request.getRetrievalSchema()
    if (builder.limit >= 0) schema.setAmount(builder.limit)
    schema.setOffset(builder.offset)
    builder.sorts.foreach(s => schema.addSortExpression(s.alias, if (s.ascending) SortDirection.ASC else SortDirection.DESC))
    // Matches an aggregate such as "sum(Amount)", ignoring case, and captures the function and the
    // attribute.
    val Aggregate = """(?i)\s*(avg|count|max|min|sum)\s*\((.*)\)\s*""".r
    withExecutionContext(builder.executionContext) { c =>
      if (builder.aggregateRows.isEmpty)
        // Without aggregates, the builder's columns become (alias, xpath) pairs: retrieve selects
        // them as extra columns and sorts on them by alias, then expand fills the association
        // columns.
        expand(c, context, request, builder.columns.toSeq, retrieve(c, context, request, MxPathASTBuilder.buildMxPathQueryAST(builder.query),
          builder.columns.toSeq.map(col => col.alias -> col.xpath)).getRows.asScala.toSeq.map(_.asInstanceOf[DataRowImpl]))
      else {
        val values = builder.aggregateRows.map { row =>
          val (function, attribute) = row.attr match {
            case Aggregate(f, a) => (f, a.trim)
            case other => fail(s"Unsupported aggregate '$other'")
          }
          // Each aggregate runs as its own XPath query, and the first cell of its result is taken.
          // Example: query //Shop.Order, row xpath [Amount > 0] and attr sum(Amount) give
          // sum(//Shop.Order[Amount > 0]/Amount).
          retrieve(c, context, request, MxPathASTBuilder.buildMxPathQueryAST(s"$function(${builder.query}${row.xpath}/$attribute)"), Nil).getRows.get(0)(0)
        }
        // One row with one column per aggregate, each named by its expression.
        val rowSchema = new TableSchema("aggregates", builder.aggregateRows.zipWithIndex.map { case (r, i) => ColumnSchema(r.attr, i) }.toIndexedSeq)
        val table = new DataTableImpl(rowSchema)
        Seq(new DataRowImpl(table, rowSchema, values.toArray, null, null, None))
      }
    }
  }
}

/** Notes an interrupt of the thread that runs `during`, through the hook that the JDK calls for interruptible channels. */
private final class InterruptWatch extends java.nio.channels.spi.AbstractInterruptibleChannel {
  /**
   * begin registers the watch as the thread's interruptor. When an interrupt came meanwhile,
   * end(true) throws ClosedByInterruptException, which is turned back into the thread's interrupt
   * flag.
   */
  def during[A](body: => A): A = {
    begin()
    try body finally try end(true) catch { case _: java.nio.channels.ClosedByInterruptException => Thread.currentThread.interrupt() }
  }
  /**
   * Nothing to release; the close is only the sign that an interrupt happened.
   */
  override protected def implCloseChannel(): Unit = ()
}

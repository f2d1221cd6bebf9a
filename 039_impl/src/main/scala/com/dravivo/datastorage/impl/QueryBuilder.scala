package com.dravivo.datastorage.impl

import java.io.Closeable
import java.util.Locale

import com.dravivo.connectionbus.ConnectionBusExt
import com.dravivo.datastorage.QueryBuilder.{AggregateRow, Column, SortColumn}
import com.dravivo.datastorage.{ExecutionContext, Row, TransactionContext, TransactionIsolationLevel}

import scala.util.Using

/** Represents a query on the `ConnectionBus` to retrieve objects by `XPATH`.
  *
  * @param connectionBus The `ConnectionBusExt` system to execute the query on
  * @param limit Maximum number of objects to be retrieved
  * @param offset Number of objects to be skipped from the start of the result
  * @param columns Collection of columns to be returned after retrieval
  */
case class QueryBuilder(connectionBus: ConnectionBusExt,
                        executionContext: ExecutionContext,
                        query: String,
                        limit: Long = QueryBuilder.NoLimit,
                        offset: Long = QueryBuilder.NoOffset,
                        columns: scala.collection.Set[Column] = scala.collection.mutable.LinkedHashSet(),
                        sorts: scala.collection.Set[SortColumn] = scala.collection.mutable.LinkedHashSet(),
                        aggregateRows: Seq[AggregateRow] = Nil,
                        shouldLimitXPath: Boolean = false,
                        shouldRetrieveAllAssociations: Boolean = false) extends com.dravivo.datastorage.QueryBuilder {

  trait RowIterator extends Iterator[Row] with Closeable

  /**
    * Runs the given code against an iterator over the rows of the current query and closes the iterator afterwards.
    *
    * @param a The code to run against the result rows of the query.
    * @tparam A return type of the code block
    * @return The value returned by evaluating the code block `a`
    */
  override def withStream[A](a: Iterator[Row] => A): A = Using.resource(stream)(a)

  private def stream: RowIterator = {
    assert(Option(query).isDefined)

    if (!isValidQuery(query)) throw new QueryValidationException("Query is not a valid XPath expression.");

    def isHighOrUnboundedLimit = limit == QueryBuilder.NoLimit || limit > QueryBuilder.DefaultLimit

    // Only non-aggregate queries with no limit, or a limit above DefaultLimit, are fetched in
    // batches. Everything else is fetched with a single execute call.
    if (isNotAggregateQuery && isHighOrUnboundedLimit) getStreamingIterator
    else new RowIterator {
      private val underlyingIterator: Iterator[Row] =
        limit match {
          // A limit of 0 returns no rows without querying the connection bus.
          case 0 => Iterator.empty
          case _ => connectionBus.execute(QueryBuilder.this).iterator
        }

      override def hasNext: Boolean = underlyingIterator.hasNext

      override def next(): Row = underlyingIterator.next()

      // The non-streaming path opens no transaction, so closing has nothing to release.
      override def close(): Unit = ()
    }

  }

  private def isNotAggregateQuery: Boolean = {
    // XPath retrieves start with "//", aggregate queries start with the aggregate function
    query.trim.startsWith("//")
  }

  private def isValidQuery(query: String): Boolean = {
    val validStartCharacters = List("//", "avg", "count", "max", "min", "sum")
    val queryCheckResult: Option[Boolean] = validStartCharacters.collectFirst {
      // The query is trimmed and lowercased with Locale.ROOT, so aggregate names match in any case
      // regardless of the default locale.
      case validStartChar if query.trim.toLowerCase(Locale.ROOT).startsWith(validStartChar) => true
    }
    queryCheckResult.contains(true)
  }

  /**
    * Fetches rows from the database in batches of `DefaultLimit` rows within a streaming transaction,
    * yielding an iterator that provides a single view over those batches.
    *
    * No more batches are fetched once the custom limit has been reached or a batch returned fewer rows
    * than requested. Closing the iterator commits the streaming transaction.
    *
    * @return an iterator over the rows of all batches
    */
  private def getStreamingIterator = {

    new RowIterator {

      // Every batch query is run with this context instead of the builder's own executionContext.
      val streamingContext = executionContext.transactionContext(TransactionContext(isolationLevel = TransactionIsolationLevel.Streaming))

      val limitDeterminer: Long => LimitInfo = {
        def defaultLimit(actualOffset: Long): LimitInfo = LimitInfo(false, QueryBuilder.DefaultLimit)

        def customLimit(actualOffset: Long): LimitInfo = {
          // Worked example with offset 10, limit 7000 and DefaultLimit 3000. The batches start at
          // offsets 10, 3010 and 6010 and fetch 3000, 3000 and then 1000 rows. The third batch
          // sets customLimitReached because 6000 + 3000 >= 7000.
          val rowsRetrievedSoFar = actualOffset - offset
          val limitReached = rowsRetrievedSoFar + QueryBuilder.DefaultLimit >= limit
          val actualLimit = if (limitReached) limit - rowsRetrievedSoFar else QueryBuilder.DefaultLimit
          LimitInfo(limitReached, actualLimit)
        }

        if (limit == QueryBuilder.NoLimit) defaultLimit else customLimit
      }

      var innerIterator: InnerIterator = new InnerIterator(offset)(limitDeterminer, streamingContext)

      def resetIterator(): Boolean = {
        innerIterator = innerIterator.nextIterator()
        innerIterator.hasNext
      }

      /**
        * @return true if the current inner iterator has the next item or we can fetch another iterator with more items
        */
      override def hasNext: Boolean = innerIterator.hasNext || resetIterator()

      /**
        * Calls hasNext first, so that the next batch is fetched when the current one is exhausted.
        */
      override def next(): Row = {
        // Its result is ignored. It is called for its side effect of moving to the next batch when
        // the current one is used up.
        hasNext
        innerIterator.next()
      }

      // All batches share this one streaming transaction, which is committed only here.
      override def close(): Unit = connectionBus.commit(streamingContext.transactionContext.get)
    }
  }

  /**
    * Run the query as a scalar query, where only the first value of the first row is returned.
    * This value is returned as an `AnyRef`.
    *
    * @return the first value in the first row
    */
  override def single: AnyRef = {
    // Only the first row is read, so XPath retrieves fetch just one row, which also keeps them off
    // the batching path. Aggregate queries are left unchanged.
    val builder = if(isNotAggregateQuery) {
      limit(1)
    } else {
      this
    }
    // If the query yields no rows, next() throws instead of returning a value.
    val head: Row = Using.resource(builder.stream)(_.next())

    // Read rights are checked for the first column only, because that is the only value returned.
    if(head.hasReadRights(0)) {
      head(0)
    } else {
      throw new SecurityException("Read access denied for this value.")
    }
  }

  /**
    * @param query XPath or aggregate query
    * @return copy of this builder with query specified
    */
  override def query(query: String): QueryBuilder = {
    copy(query = query)
  }

  /**
    * @param limit Maximum number of objects to be retrieved
    * @return copy of this builder with limit specified
    */
  override def limit(limit: Long): QueryBuilder = {
    // Any negative limit becomes NoLimit (-1). Zero is kept and yields no rows.
    copy(limit = if (limit < QueryBuilder.NoLimit) QueryBuilder.NoLimit else limit)
  }

  /**
    * @param offset Offset in number of objects
    * @return copy of this builder with offset specified
    */
  override def offset(offset: Long): QueryBuilder = {
    // A negative offset becomes 0.
    copy(offset = if (offset < QueryBuilder.NoOffset) QueryBuilder.NoOffset else offset)
  }

  /**
    * Add extra columns to be retrieved from the query.
    *
    * e.g. When querying entity `Sales.Order` you can provide a column with alias `"customerName"` with
    * an XPath expression `"Customer/Name"`.
    * The value of this column will be available in the result set for every retrieved `Sales.Order` object.
    *
    * @param newColumns variable number of columns to add
    * @return copy of this builder with newColumns added
    */
  override def columns(newColumns: Column*): QueryBuilder = {
    // The sets are combined into a new set, so the builder being copied keeps its own set, and a
    // column already present is not added twice.
    copy(columns = columns ++ newColumns)
  }

  /**
    * Add sorting to the results based on the values of entity attributes or expression columns.
    *
    * e.g. When querying entity `Sales.Order` you can add an expression column with alias `Name`
    * with XPath expression `"Customer/Name"`.
    * You can specify sorting by `Name`.
    *
    * @param sortColumns variable number of columns to sort by
    * @return copy of this builder with sortColumns whereby results are sorted
    */
  override def sorts(sortColumns: SortColumn*): QueryBuilder = {
    copy(sorts = sorts ++ sortColumns)
  }

  /**
    * Add aggregation to the result based on the attribute values, get result via single.
    *
    * e.g. When querying entity `Sales.Order` you can add aggregate to get the total of price lower than 1000
    * with XPath expression `"[Price < 1000]"` and attr="sum(Price)".
    *
    * @param newRows variable number of rows to aggregate by
    * @return copy of this builder with aggregateRows whereby attributes are aggregated
    */
  override def aggregateRows(newRows: AggregateRow*): QueryBuilder = {
    copy(aggregateRows = aggregateRows ++ newRows)
  }

  /**
    * Marks the XPath of this query to be limited.
    *
    * @return this builder if already marked, else a copy of this builder with shouldLimitXPath set
    */
  override def limitXPath: QueryBuilder = {
    if (shouldLimitXPath)
      this
    else
      copy(shouldLimitXPath = true)
  }

  /**
    * @param value Should retrieve all associations of the resulting objects
    * @return copy of this builder with value set for retrieve all associations flag
    */
  override def retrieveAllAssociations(value: Boolean): QueryBuilder =
    copy(shouldRetrieveAllAssociations = value)

  private class InnerIterator(actualOffset: Long)(implicit determineLimit: Long => LimitInfo, executionContext: ExecutionContext)
    extends Iterator[Row] {

    val limitInfo = determineLimit(actualOffset) // this decides the batch size for a query
    /**
     * Runs the batch query only on the first hasNext or next, not when the inner iterator is
     * built. It is the last batch if the custom limit is reached or the batch comes back short.
     * For example, 2500 rows when 3000 were asked means no more rows exist.
     */
    lazy val (rowIterator, isLastIterator) = {
      // The copy keeps the columns, sorts and flags, and replaces only the context, limit and
      // offset for this batch.
      val queryBuilder: QueryBuilder = QueryBuilder.this.copy(executionContext = executionContext,
        limit = limitInfo.actualLimit,
        offset = actualOffset)
      val rows = QueryBuilder.this.connectionBus.execute(queryBuilder)
      (rows.iterator, limitInfo.customLimitReached || rows.size < limitInfo.actualLimit)
    }

    override def hasNext: Boolean = rowIterator.hasNext

    override def next(): Row = rowIterator.next()

    def nextIterator(): InnerIterator = {
      // Returning the exhausted iterator itself makes resetIterator's hasNext false, so no further
      // query is run after the last batch.
      if (isLastIterator) this
      else new InnerIterator(actualOffset + limitInfo.actualLimit)(determineLimit, executionContext)
    }
  }

  private case class LimitInfo(customLimitReached: Boolean, actualLimit: Long)

}

object QueryBuilder {
  /**
   * This is both the batch size and the limit above which XPath retrieves are streamed.
   */
  protected[impl] val DefaultLimit: Long = 3000
  protected val NoLimit: Long = -1
  protected val NoOffset: Long = 0

}

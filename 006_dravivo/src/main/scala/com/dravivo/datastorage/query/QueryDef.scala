package com.dravivo.datastorage.query

/**
 * A parsed query that the connection bus hands to a data source query handler.
 */
trait QueryDef

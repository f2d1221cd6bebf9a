/*
 * Holds a remote source's type and document name as an immutable case class value.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectQueryBasedRemoteSource

case class QueryBasedRemoteMetaObjectSource(
    sourceType: String,
    sourceDocumentName: String
) extends IMetaObjectQueryBasedRemoteSource {}

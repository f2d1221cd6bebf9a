/*
 * Records the source type and document name of a materialized remote meta object source.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel

import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectMaterializedRemoteSource

case class MaterializedRemoteMetaObjectSource(sourceType: String, sourceDocumentName: String) extends IMetaObjectMaterializedRemoteSource

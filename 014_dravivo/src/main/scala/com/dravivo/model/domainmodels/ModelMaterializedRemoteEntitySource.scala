/*
 * Marker trait for materialized remote entity sources; it adds no members of its own.
 */
package com.dravivo.model.domainmodels

trait ModelMaterializedRemoteEntitySource extends ModelRemoteEntitySource {
}

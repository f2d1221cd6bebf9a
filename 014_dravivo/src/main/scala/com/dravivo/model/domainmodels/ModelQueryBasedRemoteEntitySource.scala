/*
 * Marks query-based remote entity sources as ModelRemoteEntitySource subtypes, adding no members.
 */
package com.dravivo.model.domainmodels

trait ModelQueryBasedRemoteEntitySource extends ModelRemoteEntitySource

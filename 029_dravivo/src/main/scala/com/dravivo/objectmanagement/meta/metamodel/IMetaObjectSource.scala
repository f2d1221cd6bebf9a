package com.dravivo.objectmanagement.meta.metamodel

/**
  * Sources for objects
  *
  */
sealed trait IMetaObjectSource {

  /**
    * The type of the source.
    */
  def sourceType: String

  /**
    * The document name of the origin.
    */
  def sourceDocumentName: String
}

/**
  * Source for objects that are materialized from a remote source.
  */
trait IMetaObjectMaterializedRemoteSource extends IMetaObjectSource

/**
  * Source for objects that are based on a query on a remote source.
  */
trait IMetaObjectQueryBasedRemoteSource extends IMetaObjectSource

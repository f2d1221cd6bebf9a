/*
 * Turns a cross association into an ordinary ModelAssociation for a given child entity. Every
 * argument except the id and childEntity is copied straight from the cross association.
 */
package com.dravivo.model.domainmodels

import com.dravivo.shared.util.uuid.RandomUuid


/**
 * The id is a fresh RandomUuid.weakUuid on each construction. Two objects built from the same
 * inputs therefore differ in id but share dataStorageGuid.
 */
class ModelAssociationFromCrossAssociation(crossAssociation: ModelCrossAssociation, childEntity: ModelEntity) extends
  ModelAssociation(
    RandomUuid.weakUuid,
    childEntity,
    crossAssociation.dataStorageGuid,
    crossAssociation.`type`,
    crossAssociation.owner,
    crossAssociation.deleteBehavior,
    crossAssociation.parent,
    crossAssociation.qualifiedName,
    crossAssociation.unqualifiedName,
    crossAssociation.source,
    crossAssociation.navigability,
    crossAssociation.container)

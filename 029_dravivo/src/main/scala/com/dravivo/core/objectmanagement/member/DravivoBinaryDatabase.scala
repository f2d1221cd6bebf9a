package com.dravivo.core.objectmanagement.member

/**
 * Marker trait: it adds no members to DravivoBinary.
 */
trait DravivoBinaryDatabase extends DravivoBinary

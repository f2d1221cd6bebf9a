/*
 * Declares the one-to-one reference kind of Cardinality as a singleton that pattern matches can
 * compare by identity.
 */
package com.dravivo.integration.model.odata

case object OneToOneReference extends Cardinality

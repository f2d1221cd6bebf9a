/*
 * Adds no members; it only ties schema types into the ModelDocument type hierarchy.
 */
package com.dravivo.integration.model.xmlschemas

import com.dravivo.model.projects.ModelDocument

trait ModelMxSchema extends ModelDocument

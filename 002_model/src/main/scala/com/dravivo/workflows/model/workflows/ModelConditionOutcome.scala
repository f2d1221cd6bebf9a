/*
 * Marker subtype of ModelOutcome for outcomes that condition activities list.
 */
package com.dravivo.workflows.model.workflows

trait ModelConditionOutcome extends ModelOutcome

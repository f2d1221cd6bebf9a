/*
 * Common supertype for rule elements, such as the regex and required rules here.
 */
package com.dravivo.model.domainmodels

import com.dravivo.modelstorage.ModelElement

trait ModelRuleInfo extends ModelElement

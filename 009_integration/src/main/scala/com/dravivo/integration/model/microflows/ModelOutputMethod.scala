package com.dravivo.integration.model.microflows

import com.dravivo.modelstorage.ModelElement

/**
 * Where an export with mapping puts its result: a variable or a file document.
 */
trait ModelOutputMethod extends ModelElement

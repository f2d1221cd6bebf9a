/*
 * Shared model element type for form client actions, adding no members.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.ModelElement

trait ModelClientAction extends ModelElement

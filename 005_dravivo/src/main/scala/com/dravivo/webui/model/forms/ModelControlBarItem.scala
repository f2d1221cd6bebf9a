/*
 * Base type for every element that a control bar's items sequence can hold.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage.ModelElement

trait ModelControlBarItem extends ModelElement

/*
 * Declares the base form type as a model document that adds no members of its own.
 */
package com.dravivo.webui.model.forms

import com.dravivo.model.projects.ModelDocument

trait ModelFormBase extends ModelDocument

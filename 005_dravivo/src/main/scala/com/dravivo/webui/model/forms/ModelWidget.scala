/*
 * Requires every widget element to expose a name and a tab index.
 */
package com.dravivo.webui.model.forms

import com.dravivo.modelstorage._

trait ModelWidget extends ModelElement {
	def name: String
	def tabIndex: Int
}

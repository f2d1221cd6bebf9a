/*
 * Declares the page and microflow accessors that home page elements provide.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage._

trait ModelHomePageBase extends ModelElement {
  def page: Option[String]

  def microflow: Option[String]
}

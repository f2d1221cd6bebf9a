/*
 * Declares the single homePagePage accessor that native home page elements supply.
 */
package com.dravivo.webui.model.navigation

import com.dravivo.modelstorage._

trait ModelNativeHomePageBase extends ModelElement {
  def homePagePage: String
}

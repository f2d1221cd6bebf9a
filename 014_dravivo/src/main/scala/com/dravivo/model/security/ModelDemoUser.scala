/*
 * A demo user's login name, password, entity and role names, as model data.
 */
package com.dravivo.model.security

import com.dravivo.modelstorage.ModelElement

trait ModelDemoUser extends ModelElement {
  def userName: String
  def password: String
  def entity: String
  def userRoles: IndexedSeq[String]
}

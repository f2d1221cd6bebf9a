/*
 * Session handle that hands out contexts and, being AutoCloseable, is closed once the work is
 * done.
 */
package com.dravivo.integration.model.session

import com.dravivo.basis.action.Context

trait ILogoutSession extends AutoCloseable {
  def createContext(): Context
}

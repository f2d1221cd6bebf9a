/*
 * Maps a token string to a TokenResolver.TokenValue.
 */
package com.dravivo.basis.connectionbus

import com.dravivo.basis.connectionbus.TokenResolver.TokenValue

trait TokenValueResolver {
  def resolve(token: String): TokenValue
}
